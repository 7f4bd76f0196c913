/*
 * Holds a contact group with its id, title, checked flag and member contacts; setting the group's
 * flag sets every member's flag to match.
 */
package com.zenretec.phoneGroup;

import java.util.ArrayList;

/**
 * 电话分组
 */
public class PhoneGroup
{
	public int id;// 分组ID
	public String title;// 分组名称
	private boolean checked;
	public ArrayList<PhoneListItem> children;// 分组下联系人

	public PhoneGroup(int id, String title, boolean checked,ArrayList<PhoneListItem> children)
	{
		// children is assigned only after setChecked runs, so the constructor leaves the given
		// children's flags as they were.
		this.title = title;
		this.id = id;
		this.setChecked(checked);
		this.children = children;
	}

	public int getId()
	{
		return this.id;
	}
	
	public boolean getChecked()
	{
		return this.checked;
	}
	
	public void setChild(ArrayList<PhoneListItem> child)
	{
		this.children = child;
	}
	
	public void setChecked(boolean isChecked)
	{
		checked = isChecked;
		if(children!=null && children.size()>0)
		{
			for(PhoneListItem each : children)
			{
				each.checked = checked;
			}
		}
	}
}
