/*
 * Declares an empty class with no members in the sender package.
 */
package org.acra.sender

class EmptyClass
