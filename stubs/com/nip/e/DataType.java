// Stands in for the push types of the maker's libraries: the schema of a push message's data,
// by which a receiver registers for the messages that it handles.
package com.nip.e;

public enum DataType {
    RECOMMEND_ANDROID_PUSH_SCHEMA_V1
}
