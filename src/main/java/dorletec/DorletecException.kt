/*
 * Defines an Exception subclass that carries only a message string.
 */
package dorletec

class DorletecException(message: String) : Exception(message)
