/*
 * Stand-in for the Firebase entry point (com.google.firebase:firebase-common, not served here); the
 * services hang off it as extensions.
 */
package com.google.firebase

object Firebase
