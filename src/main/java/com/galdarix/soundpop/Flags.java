/*
 * Adds nothing to AppState and inherits its members unchanged.
 */
package com.galdarix.soundpop;

class Flags extends AppState {}
