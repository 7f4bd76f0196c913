/*
 * Holds one selectable phone contact; it is Serializable so lists can travel between screens as
 * intent extras.
 */
package com.zenretec.phoneGroup;

import java.io.Serializable;

public class PhoneListItem implements Serializable {

	  private static final long serialVersionUID = 1L;

	 public int id;
	 public String phone;	
	 public String name;
	 /**
	  * Toggled by row taps and bulk actions, and read to pick numbers to send to or delete.
	  */
	 public boolean checked;
	
	 public PhoneListItem(int _id,String _name,String _phone,boolean _checked ){
		  this.id = _id;
		  this.name = _name;
		  this.phone = _phone;
		  this.checked = _checked;
	 }
	 public void setChecked(boolean _check){
		 this.checked = _check;
	 }

}
