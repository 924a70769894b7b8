package com.cm55.gs.lic;

/**
 * Empty package-private interface with no members to implement.
 */
interface LicenseMarker {}
