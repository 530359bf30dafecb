// Stand-in for the voice base API's beans (effect parameters, link roles, seats, video effects).
package com.yy.hiyo.voice.base.bean

class ReverbExParameter {
    var mRoomSize = 0f
    var mPreDelay = 0f
    var mReverberance = 0f
    var mHfDamping = 0f
    var mToneLow = 0f
    var mToneHigh = 0f
    var mWetGain = 0f
    var mDryGain = 0f
    var mStereoWidth = 0f
}

class CompressorParam {
    var mThreshold = 0
    var mMakeupGain = 0
    var mRatio = 0
    var mKnee = 0
    var mReleaseTime = 0
    var mAttackTime = 0
}

class LimterParam {
    var fCeiling = 0f
    var fThreshold = 0f
    var fPreGain = 0f
    var fRelease = 0f
    var fAttack = 0f
    var fLookahead = 0f
    var fLookaheadRatio = 0f
    var fRMS = 0
    var fStLink = 0
}

class KtvAudioEffect

enum class LinkMicRoleEnum { Anchor, Audience, LinkMicAudience }

class LiveStreamBean(val streamName: String, val codeRate: Int)

class MaskInfo(val path: String)

class MicInfo(val uid: Long)

class MicStatusBean(val uid: Long, val status: Int)

class VideoEffect

class VideoEffectConfig

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class WatchCodeRateDefine
