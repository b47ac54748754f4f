/*
 * Base for sources that build list rows from local data. A subclass fills parsedElements, and
 * optionally parsedSections, inside retrieve() and then calls respond(), which expands each
 * element into rows through the templates in templ and hands rows and sections to delegate. templ,
 * params, source and delegate must be set before retrieve(). respond() consumes its input:
 * parsedElements and replaceables end up null, and parsedSections becomes null when empty.
 */
package com.minevel.LocalContentSources;

import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class LocalContentSource{

    public ArrayList<HashMap<String,Object>> parsedElements;
    public ArrayList<HashMap<String,Object>> parsedSections;
    public HashMap<String, Object> configs;
    /**
     * Keys respond() fills with "" on each element when absent.
     */
    public String[] replaceables;
    public String params;
    public String source;
    /**
     * Row templates whose string values hold "[key]" placeholders; "type" and "cat" entries select
     * which elements use them.
     */
    public ArrayList<HashMap<String, Object>> templ;
    public ArrayList<HashMap<String, Object>> elements;
    /**
     * respond() casts this to GenericViewController, so it must be one.
     */
    public Object delegate;

    public LocalContentSource(){
        parsedElements=new ArrayList<>();
        parsedSections=new ArrayList<>();
    }

    public void retrieve(){
        respond();
    }

    public void respond()
    {

        //fill the matching templates with the values of each parsed element
        ArrayList<HashMap<String,Object>> retrievedElements=new ArrayList<>();
        if(this.parsedElements!=null)
        {
            for(int i=0;i<this.parsedElements.size();i++)
            {
                ArrayList<HashMap<String,Object>> templates=new ArrayList<>();
                HashMap<String,Object> parsedElement=parsedElements.get(i);
                // Elements without "appc_favs_type" get type "", which then matches only templates
                // with the same type value.
                String type=GenericViewController.getVarValueString(parsedElement,parsedElement,"appc_favs_type","");
                if(templ!=null)
                {
                    // A header typed "appc_favs_catheadernews" uses only templates whose type is
                    // "catheader_news"; if none exist the header yields no row.
                    if(type.contains("appc_favs_catheader"))
                    {
                        String catheader=type.replace("appc_favs_catheader","");
                        for(int j=0;j<templ.size();j++)
                        {
                            HashMap<String,Object> tpl=templ.get(j);
                            if(GenericViewController.getVarValueString(tpl,tpl,"type","").equals("catheader_"+catheader))
                                templates.add(tpl);
                        }

                    }
                    else
                    {
                        for(int j=0;j<templ.size();j++)
                        {
                            HashMap<String,Object> tpl=templ.get(j);
                            // First choice: same type, the element has a category, and the
                            // template either names no category or the same one.
                            if(GenericViewController.getVarValueString(tpl,tpl,"type","").equals(type)&&parsedElement.get("cat")!=null&&(tpl.get("cat")==null||tpl.get("cat").equals(parsedElement.get("cat"))))
                                templates.add(tpl);

                        }
                        // Second choice ignores category; failing that, every template is used.
                        if(templates.size()==0)
                        {
                            for(int j=0;j<templ.size();j++)
                            {
                                HashMap<String,Object> tpl=templ.get(j);
                                if(GenericViewController.getVarValueString(tpl,tpl,"type","").equals(type))
                                    templates.add(tpl);

                            }
                        }
                        if(templates.size()==0)
                            templates.addAll(templ);
                    }
                }


                // Each element gives one row per chosen template; with templ null or empty it
                // gives none.
                if(templates.size()>0)
                {
                    for(int j=0;j<templates.size();j++)
                    {
                        // Same map as parsedElement, so the "" defaults added below are seen by
                        // the substitution.
                        HashMap<String,Object> mutableParsedElement=this.parsedElements.get(i);

                        if(this.replaceables!=null)
                        {
                            for(int k=0;k<this.replaceables.length;k++)
                            {
                                String tag=this.replaceables[k];
                                if(parsedElement.get(tag)==null)
                                    parsedElement.put(tag,"");
                            }
                        }

                        HashMap<String,Object> retrievedElement=new HashMap<>();
                        for (Map.Entry<String,Object> templateKey : templates.get(j).entrySet()) {
                            // Template values must be strings; each "[key]" is replaced from the
                            // element, e.g. "[n] ([cat])" with n "Tea", cat "Drinks" gives "Tea
                            // (Drinks)".
                            String templateValue=(String) templateKey.getValue();

                            for (Map.Entry<String,Object> parsedKey : mutableParsedElement.entrySet()) {
                                templateValue=templateValue.replace("["+parsedKey.getKey()+"]",(parsedKey.getValue()!=null?parsedKey.getValue().toString():""));
                            }

                            // A value that ends up empty is dropped, so that key is absent from
                            // the row.
                            if(templateValue.length()>0)
                            {
                                retrievedElement.put(templateKey.getKey(),templateValue);
                            }
                        }
                        // A favourite's row keeps its category and index in that category's
                        // stored list (the favourites screen deletes through them).
                        if(parsedElement.get("appc_favs_index")!=null)
                        {
                            retrievedElement.put("appc_favs_cat",parsedElement.get("cat"));
                            retrievedElement.put("appc_favs_index",parsedElement.get("appc_favs_index"));
                        }
                        retrievedElements.add(retrievedElement);
                    }
                }

            }

            // Cleared once used, so a subclass must refill or recreate the list before responding
            // again.
            parsedElements=null;
        }
        replaceables=null;
        // An empty section list is passed on as null.
        if(parsedSections.size()==0)parsedSections=null;

        ((GenericViewController)delegate).setElementsAndContinue(retrievedElements,parsedSections);
    }
}
