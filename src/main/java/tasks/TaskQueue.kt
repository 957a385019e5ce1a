package tasks

/** A queue the host makes and hands in; handlers set on it run there. */
interface TaskQueue
