/*
 * Holds one navigation drawer entry: its title, icon resource, a count string that defaults to
 * "0", and the fragment type used to build the screen it opens.
 */
package rocks.wma.caretelsoftphone.NavigationDrawer;

import android.app.Fragment;
import android.graphics.drawable.Drawable;

import rocks.wma.caretelsoftphone.Constants;
import rocks.wma.caretelsoftphone.Fragments.ContactFragment;
import rocks.wma.caretelsoftphone.Fragments.DialerFragment;
import rocks.wma.caretelsoftphone.Fragments.HistoryFragment;

public class NavigationDrawerItem {
 
    private String title;
    private int icon;
    private String count = "0";
    public Drawable actionBarColor;
 
    private Constants.FragmentType type;

    public NavigationDrawerItem(){}
    public NavigationDrawerItem(Constants.FragmentType t, String title, int icon){
        this.title = title;
        this.icon = icon;
        type = t;
    }
 
    public NavigationDrawerItem(Constants.FragmentType t, String title, int icon, String count){
        this.title = title; 
        this.icon = icon;
        this.count = count;
        type = t;
    }
 
    public String getTitle(){
        return this.title;
    }
     
    public int getIcon(){
        return this.icon;
    }
     
    public String getCount(){
        return this.count;
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setIcon(int i) {
        icon = i;
    }

    public void setCount(String s) {
        count = s;
    }
    
    /**
     * Creates a new fragment on every call, so each caller gets a fresh instance. Types other than
     * DIALER, CONTACTS and HISTORY yield null. An item made with the no-argument constructor has a
     * null type, and switching on it throws NullPointerException.
     */
    public Fragment getFragment() {
    	Fragment fragment = null;
    	switch (type) {
	    	case DIALER: fragment = new DialerFragment();break;
	    	case CONTACTS: fragment = new ContactFragment(); break;
	    	case HISTORY: fragment = new HistoryFragment(); break;
    	}
    	return fragment;
    }
}
