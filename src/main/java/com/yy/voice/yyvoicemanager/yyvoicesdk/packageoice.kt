package com.yy.voice.yyvoicemanager.yyvoicesdk

/** A listener that shortoice.dooice keeps for a watcher while it is set. */
interface packageoice
