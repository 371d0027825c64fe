/*
 * Stand-in for Sun's Jimi, which no package registry serves.
 */
package com.sun.jimi.core;

public class JimiException extends Exception {
    public JimiException(String message) {
        super(message);
    }
}
