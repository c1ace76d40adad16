// Stands in for the log levels of the maker's libraries.
package com.nip.s;

public enum LogLevel {
    DEBUG,
    WARN
}
