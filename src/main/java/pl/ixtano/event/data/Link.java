/*
 * One entry of a files list, holding only its URL.
 */
package pl.ixtano.event.data;

public class Link {
    public String url;
}
