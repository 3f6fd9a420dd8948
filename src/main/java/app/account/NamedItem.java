/*
 * Read-only view of an item with id, name, title, description, order, flags and an A2PMessage;
 * getEnabled's Boolean can be null.
 */
package app.account;

public interface NamedItem {
    public boolean isEditable();

    public Boolean getEnabled();

    public boolean isHidden();

    public String getId();

    public String getName();

    public int getOrder();

    public String getDescription();

    public String getTitle();

    public A2PMessage getType();
}
