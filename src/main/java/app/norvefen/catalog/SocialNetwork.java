/*
 * Enumerates two social networks as plain constants with no fields.
 */
package app.norvefen.catalog;

public enum SocialNetwork {

    /**
     * Twitter
     */
    Twitter,

    /**
     * Facebook */
    Facebook
}
