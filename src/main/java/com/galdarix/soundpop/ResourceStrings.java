/*
 * Another name for StringResources; it declares nothing of its own.
 */
package com.galdarix.soundpop;

class ResourceStrings extends StringResources {}
