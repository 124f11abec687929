/*
 * Declares an empty public class with no fields or methods.
 */
package de.zenvano.network.server.session;

public class SessionCommons {
}
