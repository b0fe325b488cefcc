package buffers

typealias BufferPolicy = kotlinx.coroutines.channels.BufferOverflow
