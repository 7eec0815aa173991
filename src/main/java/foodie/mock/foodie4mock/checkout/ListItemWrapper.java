/*
 * Holds one list row: its content object, whether it is a header row, and an integer type id. All
 * three are fixed by the constructor and only read afterwards.
 */
package foodie.mock.foodie4mock.checkout;

public class ListItemWrapper {
    private boolean is_header = false;
    private Object content = null;
    private int type_id = -1;
    
    public ListItemWrapper(boolean isHeader, Object content, int typeId) {
        this.is_header = isHeader;
        this.content = content;
        this.type_id = typeId;
    }
    
    public boolean isHeader() {
        return this.is_header;
    }
    
    public Object getContent() {
        return this.content;
    }
    
    public int getTypeId() {
        return this.type_id;
    }
}
