/*
 * Names the four HTTP methods the request classes choose between.
 */
package co.pellevik.parse;

/**
 * HTTP methods of the Parse REST api.
 */
public enum RestMethod {
	GET, POST, PUT, DELETE
}
