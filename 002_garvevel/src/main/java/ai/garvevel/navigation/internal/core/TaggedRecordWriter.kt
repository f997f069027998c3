/*
 * Serialises values into a line-based text record in buffer, one entry per line in the form
 * byte-length:path|tag|byte-length:value. Each typed entry is preceded by a P entry that says
 * whether the value is present, and an absent value writes only that flag. Points and lists expand
 * into child paths under the parent path, and entries appear in call order.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.geojson.Point
import java.math.BigDecimal

internal class TaggedRecordWriter {
    val buffer = StringBuilder()

    // Presence flags are written directly so that they carry no presence flag of their own
    fun writeBoolean(path: String, value: Boolean) {
        val encoded = if (value) "1" else "0"
        // Lengths count UTF-8 bytes rather than chars, so a path or value may itself contain '|'
        // or newlines without ambiguity. Example: writeBoolean("a", true) appends 1:a|P|1:1.
        buffer.append(path.toByteArray(Charsets.UTF_8).size)
            .append(':')
            .append(path)
            .append('|')
            .append("P")
            .append('|')
            .append(encoded.toByteArray(Charsets.UTF_8).size)
            .append(':')
            .append(encoded)
            .append('\n')
    }

    fun writeNullableDouble(path: String, value: Double?) {
        writeTypedEntry(
            path,
            "N",
            value?.let {
                if (it.isFinite()) {
                    // Writes a plain decimal with no exponent and no trailing zeros, so 2.0
                    // becomes 2 and 1.0E10 becomes 10000000000. NaN and the infinities keep their
                    // toString form.
                    BigDecimal(it.toString()).stripTrailingZeros().toPlainString()
                } else {
                    it.toString()
                }
            }
        )
    }

    fun writeNullableInt(path: String, value: Int?) {
        writeTypedEntry(path, "I", value?.toString())
    }

    fun writeDouble(path: String, value: Double) = writeNullableDouble(path, value)

    fun writeInt(path: String, value: Int) = writeNullableInt(path, value)

    fun writeNullableBoolean(path: String, value: Boolean?) {
        writeTypedEntry(path, "B", value?.let { if (it) "1" else "0" })
    }

    fun writePoint(path: String, point: Point?) {
        // Latitude and longitude each get their own presence flag as well.
        writeBoolean(path, point != null)
        if (point == null) return
        writeNullableDouble("$path.lat", point.latitude())
        writeNullableDouble("$path.lon", point.longitude())
    }

    fun writeStringList(path: String, values: List<String>?) {
        writeList(path, values) { itemPath, item ->
            writeTypedEntry(itemPath, "S", item)
        }
    }

    fun writeIntList(path: String, values: List<Int>?) {
        writeList(path, values) { itemPath, item ->
            writeTypedEntry(itemPath, "I", item.toString())
        }
    }

    fun writeBooleanList(path: String, values: List<Boolean>?) {
        writeList(path, values) { itemPath, item ->
            writeTypedEntry(itemPath, "B", if (item) "1" else "0")
        }
    }

    fun writeDoubleList(path: String, values: List<Double>?) {
        writeList(path, values) { itemPath, item ->
            writeTypedEntry(
                itemPath,
                "N",
                if (item.isFinite()) {
                    // Uses the same formatting as writeNullableDouble, so 2.0 is written as 2.
                    BigDecimal(item.toString()).stripTrailingZeros().toPlainString()
                } else {
                    item.toString()
                }
            )
        }
    }

    fun <T> writeList(path: String, values: List<T>?, appendItem: (String, T) -> Unit) {
        writeBoolean(path, values != null)
        if (values == null) {
            return
        }
        // The count entry comes before the items, which follow at path[0], path[1] and so on. An
        // empty list writes only its presence flag and a count of 0.
        writeNullableInt("$path.count", values.size)
        values.forEachIndexed { index, item ->
            appendItem("$path[$index]", item)
        }
    }

    fun writeTypedEntry(path: String, typeTag: String, value: String?) {
        // Example: writeTypedEntry("x", "I", "5") appends 1:x|P|1:1 followed by 1:x|I|1:5, while a
        // null value appends only 1:x|P|1:0.
        writeBoolean(path, value != null)
        if (value == null) {
            return
        }
        buffer.append(path.toByteArray(Charsets.UTF_8).size)
            .append(':')
            .append(path)
            .append('|')
            .append(typeTag)
            .append('|')
            .append(value.toByteArray(Charsets.UTF_8).size)
            .append(':')
            .append(value)
            .append('\n')
    }
}
