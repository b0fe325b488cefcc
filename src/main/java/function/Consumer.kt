package function

interface Consumer {
    fun accept(value: Any?)
}
