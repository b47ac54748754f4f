/*
 * Builds, from SAX parse events, a map from each configured record element name to a list of
 * key/value maps, one per occurrence of that element. Leaf children of a record element become
 * entries in that record's newest map, and record ends stamp counters for s, ag and m starts,
 * button group ids and group names. The leftOf stack holds open elements that have children, and
 * lastEvent and currentTagName tell leaf ends from container ends. Buttons inside a bg get a
 * position and the group's leaf properties when the bg closes; read the result with getContents
 * after parsing.
 */
package com.minevel.DataManagement;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.HashMapUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {

    /**
     * Scratch references into parents, set and cleared within a single callback.
     */
    private ArrayList<HashMap<String, Object>> store;
    private HashMap<String, Object> store_pass;

    /**
     * A start that follows a start means lastTag has children and is pushed onto leftOf.
     */
    private String		 lastEvent       = null;
    private String		 lastTag         = null;

    /**
     * Starts at -1 so the first s start gives id 0; agids and mids work the same way for ag and m.
     */
    private int			 sids            = -1;

    private int			 agids           = -1;

    private int			 mids            = -1;

    /**
     * Id of the bg currently open, incremented as each bg closes; buttonCount counts the buttons
     * stamped with it.
     */
    private int			 buttonGroupID   = 0;

    private int			 buttonCount     = 0;

    private HashMap<String, Object>	buttonGroupProperties   = null;

    private String		       currentAGN            = null;

    /**
     * Record name to its list of maps, filled as records close; kept after endDocument.
     */
    private HashMap<String, Object>  items              = null;

    private HashMap<String, Object> parents          = null;

    /**
     * Non-null at an end only if no end came since the last start, meaning the closing element is
     * a leaf.
     */
    private String			 currentTagName        = null;

    private String		       currentEndTagName     = null;

    private String			 currentTagValue       = null;

    private String			 currentParentValue    = null;

    private StringBuilder	  builder       = null;

    /**
     * Stack of open elements that have at least one child.
     */
    private ArrayList<String>       leftOf;

    private ArrayList<String>       elementName;

    public XMLContentHandler(ArrayList<String> elementName)
    {
        this.elementName = elementName;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException 
    {
        super.characters(ch, start, length);
        // Text collects until the next end tag replaces the builder, so a leaf's value can include
        // text before its start tag.
        builder.append(ch,start,length);
    }

    @Override
    public void startDocument() throws SAXException
    {
        builder = new StringBuilder();
        items   = new HashMap<String, Object>();
        parents = new HashMap<String, Object>();

        for(int i=0; i< elementName.size();i++)
        {
            // Each record name gets its own list, filled in document order.
            parents.put(elementName.get(i), new ArrayList<HashMap<String, Object>>());
        }

        leftOf = new ArrayList<String>();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException 
    {
        super.startElement(uri, localName, name, attributes);
        // Used as the key 
        currentTagName = localName;



        if (currentTagName.equals("s")) 
        {
            sids += 1;
        } else  if (currentTagName.equals("ag")) 
        {
            agids += 1;
        } else if (currentTagName.equals("m")) 
        {
            mids  += 1;
        }

        // The new map is empty; leaf children fill it as they close.
        if(elementName.contains(currentTagName))
        {
            currentParentValue = currentTagName;
            store = (ArrayList<HashMap<String, Object>>) parents.get(currentParentValue);
            store.add(new HashMap<String, Object>());
            store = null;
        }

        if(lastEvent != null) {
            if(lastEvent.equals("start")) {
                // The current tag is pushed only once one of its own children starts.
                leftOf.add(lastTag);
            }
        }

        lastEvent = "start";
        lastTag   = currentTagName;



        if(currentTagName.equals("bg"))
        {
            buttonGroupProperties = new HashMap<String, Object>();
        }

    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException 
    {
        super.endElement(uri, localName, name);
        // Used as the value
        currentTagValue = builder.toString().trim();

        if(currentTagValue.contains("[UDID]"))
        {
            currentTagValue = currentTagValue.replace("[UDID]", ACoreServices.getUDID());
        }

        // Two ends in a row mean a container is closing, so it becomes the parent for the checks
        // below.
        if(lastEvent.equals("end")) {
            currentParentValue = localName;
        }

        lastEvent          = "end";

        if(elementName.contains(currentParentValue)) 
        {
            // Writes only when the record is the innermost open container and the closing element
            // is a leaf, so grandchildren do not leak into it.
            if(leftOf.get(leftOf.size()-1).equals(currentParentValue)) 
            {
                if(currentTagName != null) 
                {
                    store      = (ArrayList<HashMap<String, Object>>) parents.get(currentParentValue);
                    store_pass = store.get(store.size()-1);
                    store_pass.put(currentTagName, currentTagValue);
                    store_pass = null;
                    store = null;
                }
            } 
        }

        if(currentTagName != null)
        {
            // Leaf children of bg other than b become group properties.
            if(leftOf.get(leftOf.size()-1).equals("bg")) 
            {

                if(!lastTag.equals("b")) {
                    buttonGroupProperties.put(currentTagName,currentTagValue);
                }

            }
        }

        currentEndTagName = localName;

        if(elementName.contains(currentEndTagName)) 
        {
            // True only for records that had children, because a childless element is never pushed
            // onto leftOf.
            if(leftOf.get(leftOf.size()-1).equals(currentParentValue)) 
            {
                store      = ((ArrayList<HashMap<String, Object>>) parents.get(currentParentValue));
                store_pass = store.get(store.size()-1);

                if (currentEndTagName.equals("e")) 
                {
                    store_pass.put("sid", sids);
                } else if(currentEndTagName.equals("age"))
                {
                    store_pass.put("agn", agids);
                } else if (currentEndTagName.equals("me")) 
                {
                    store_pass.put("mid", mids);
                } 

                if (currentEndTagName.equals("b")) 
                {
                    // Buttons whose grandparent is a bg get the open group's id and are counted.
                    if(!(leftOf.size() < 2))
                    {
                        if(leftOf.get(leftOf.size()-2).equals("bg"))
                        {
                            store_pass.put("bgid", buttonGroupID);
                            buttonCount  += 1;
                        }
                    }
                }

                // Stores the whole list, not just the closed record.
                items.put(currentEndTagName, store);
                store_pass = null;
                store = null;
            }

        }

        // For a group of three buttons: the first sets pos to 1 and becomes "first", pos goes to
        // 2; the second finds 3 != 2 and becomes "center", pos goes to 3; the third finds 3 == 3
        // and becomes "last".
        if (currentEndTagName.equals("bg")) 
        {
            // Grouping Necessary

            ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) parents.get("b");
            
            int pos = -1;
            
            for(int i=0; i<temp.size(); i++) 
            {
                HashMap<String,Object> button = temp.get(i);
                if(button.get("bgid") != null) 
                {
                    if((HashMapUtilities.getInteger(button, "bgid") == buttonGroupID)) 
                    {
                        if(pos == -1) 
                        {
                            // A lone button is "single" and pos stays -1, so no later button is
                            // touched for this group.
                            if(buttonCount == 1) {
                                button.put("groupedType", "single");
                            } 
                            else 
                            {
                                pos = 1;
                                button.put("groupedType", "first");
                            }
                        } else if (buttonCount == pos) {
                            button.put("groupedType", "last");
                        } else {
                            button.put("groupedType", "center");
                        }
                        pos        += 1;
                        // Group properties overwrite button entries that share a key.
                        button.putAll(buttonGroupProperties);
                    }
                }
            }
            buttonGroupProperties = null;
            buttonGroupID         += 1;
            buttonCount            = 0;
        }

        // Checks if parent has aginset internal attributes

        if(currentEndTagName.equals("agn")) 
        {
            // Remembered until the enclosing ag closes.
            currentAGN = currentTagValue;
        }

        if(currentEndTagName.equals("ag")) 
        {
            if(currentAGN != null) 
            {
               
                ArrayList<HashMap<String,Object>> ages = (ArrayList<HashMap<String,Object>>) parents.get("age");
                
                for(HashMap<String,Object> age : ages) 
                {
                    // An Integer agn is the counter stamped at close; only ages not yet named get
                    // the group name.
                    if(age.get("agn") instanceof Integer) 
                    {
                        age.put("agn", currentAGN);
                    }
                }
                currentAGN = null;
            }
        }

        // Pops only containers, then makes the next open container the parent.
        if(leftOf.get(leftOf.size()-1).equals(currentEndTagName))
        {
            leftOf.remove(leftOf.size()-1);
            if(!leftOf.isEmpty())
            {
                currentParentValue = leftOf.get(leftOf.size()-1);
            }
        }

        currentTagValue = null;
        currentTagName = null;
        // A fresh builder so the next element's text starts empty.
        builder =null;
        builder = new StringBuilder();
    }

    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
        // items still reaches the record lists because it holds the same list objects.
        parents     = null;
        leftOf      = null;
    }

    /**
     * Null until startDocument has run.
     */
    public HashMap<String, Object> getContents()
    {
        return items;
    }
}
