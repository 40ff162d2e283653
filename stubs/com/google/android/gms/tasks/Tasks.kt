// Stand-in for play-services-tasks: a task that is already complete.
package com.google.android.gms.tasks

class Task<T>(internal val result: T)

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
