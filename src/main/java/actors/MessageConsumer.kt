package actors

/** What consumes an actor's messages; the actor only keeps it. */
interface MessageConsumer
