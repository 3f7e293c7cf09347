package state

/** State shared by the app's parts for one container's life. */
class SharedState
