// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it.
// The stand-in client reports no errors.
package com.tomtom.navapp;

public class NavAppError {
}
