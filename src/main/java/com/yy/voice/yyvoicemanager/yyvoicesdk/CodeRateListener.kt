package com.yy.voice.yyvoicemanager.yyvoicesdk

/** A listener for a watcher's code rate. */
interface CodeRateListener
