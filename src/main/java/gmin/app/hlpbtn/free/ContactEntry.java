/*
 * Holds one phonebook entry as a display name, phonebook id, label and value; the id starts at -1
 * and each string starts empty.
 */
package gmin.app.hlpbtn.free;

public class ContactEntry {

    public String displayName="";
	public int phonebookId = -1;
    public String label="";
    public String value="";

    public ContactEntry(String _displayName, int _phonebookId, String _label, String _value) {
    	displayName = _displayName;
    	phonebookId = _phonebookId;
    	label = _label;
    	value = _value;
    }
}
