/*
 * Holds only empty companion objects, one of them inside a nested owner class.
 */
package app.audio

internal class SettingsDirs {

		class SettingsDirsOwner {

				companion object
		}

		companion object
}
