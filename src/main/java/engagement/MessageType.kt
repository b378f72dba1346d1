/*
 * Two message kinds; toString returns each one's lowercase label.
 */
package engagement

enum class MessageType(private val label: String) {
    IAM("iam"),
    NOTIFICATION("notification");

    override fun toString(): String = label
}
