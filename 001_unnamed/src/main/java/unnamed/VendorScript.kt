/*
 * Holds a vendor name, its script URL and an optional extra value.
 */
package unnamed

class VendorScript(val vendor: String, val jsUrl: String, val extra: String?)
