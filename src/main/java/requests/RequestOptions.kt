/*
 * Has no fields or methods; its instances differ only by identity.
 */
package requests

class RequestOptions
