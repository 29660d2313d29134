// A class of a standard library the slice tests pack into a library jar.
package demo.lib

class Lantern {
    fun light(): String = "lit"
}
