package com.yy.base.memoryrecycle.views

/**
 * A Runnable carrying a name, so a deferred task can be told apart in the log.
 */
abstract class NameTask(val name: String) : Runnable
