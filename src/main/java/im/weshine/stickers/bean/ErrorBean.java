/*
 * Only the message is read; Serializable lets it go into a Bundle.
 */
package im.weshine.stickers.bean;

import java.io.Serializable;

/**
 * The error body the server sends with a failed request; HttpRequest shows its message.
 */
public class ErrorBean implements Serializable {

    public String message;
}
