package com.yy.voice.yyvoicemanager.yyvoicesdk

/** A listener that AudienceWatcher keeps for a watcher while it is set. */
interface WatcherListener
