/*
 * Categories of file that ProtestService passes to FileManager for saving, lookup and deletion.
 */
package co.pellevik.protest;

public enum Filetype {
    IMAGE,
    VIDEO,
    TEXT
}
