// Stand-in for the app's multi-video light effect config: the item and the dynamic resource it names.
package com.yy.appbase.unifyconfig.config

import com.yy.hiyo.dyres.api.DResource

class LightResource(val md5: String?, val dir: String?)

class MultiVideoLightItemData(val dresource: LightResource?)

object MultiVideoLightConfig {
    @JvmStatic fun parseToDr(res: LightResource) = DResource(res.dir ?: "", res.md5 ?: "")
}
