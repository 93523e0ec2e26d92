/*
 * STREAM is the only constant, so a switch over it has one case.
 */
package com.calvinix.nattinatasha.karolg;

/**
 * How the player gets the audio.
 */
enum PlayerType {
    STREAM
}
