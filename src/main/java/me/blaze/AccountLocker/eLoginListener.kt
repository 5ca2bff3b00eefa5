/*
 * Declares an empty class, eLoginListener, with no members or behavior.
 */
package me.blaze.AccountLocker

class eLoginListener
