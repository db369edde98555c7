/*
 * Holds the extra properties shown on an add/update screen with their display labels, plus a
 * subset of properties whose values are picked from fixed choice lists. setChoiceProps must run
 * before setPropChoices or the getChoice methods, because it builds one VALUES/DISPLAY slot pair
 * per choice property. The int prop those methods take is a position in the choice-property array.
 * merge appends another instance's arrays after this one's.
 */
package com.hp.svctools.managedentities;

public class ManagedEntitiesSpecials
{		
	/** The list of additional values for add/update screen */
	private String[] m_addProps = null;
                  /** The displayed list of additional values for add/update screen */
	private String[] m_addDisplay = null;
	
                  /** The list of additional values for add/update screen that need a special dialog*/
	private String[] m_choiceProps = null;
	/**
	 * Indexed [choice property][VALUES or DISPLAY]; each leaf is an option array, with values and
	 * labels kept parallel.
	 */
	private String[][][] m_choices = null;
	
	/**
	 * Second-level indexes into m_choices; CHOICE_SIZE is how many such slots each property gets.
	 */
	public static final int VALUES = 0;
	public static final int DISPLAY = 1;
	public static final int CHOICE_SIZE = 2;
	
	public String[] getAddProps()
	{
		return m_addProps;
	}
	
	public void setAddProps(String[] addProps, String[] display)
	{
		this.m_addProps = addProps;
		this.m_addDisplay = display;
	}
	
	public String[] getChoiceProps()
	{
		return m_choiceProps;
	}
	
	public void setChoiceProps(String[] choiceProps)
	{
		this.m_choiceProps = choiceProps;
		// Replaces any earlier choices and leaves each slot null until setPropChoices fills it.
		this.m_choices = new String[m_choiceProps.length][][];
		for(int i = 0; i < m_choices.length; i++)
		{
			m_choices[i] = new String[CHOICE_SIZE][];
		}
	}
	
	public void setPropChoices(int prop, String[] values)
	{
		// The same array serves both roles, so each label equals its value.
		setPropChoices(prop, values, values);
	}
	
	public void setPropChoices(int prop, String[] values, String[] display)
	{
		m_choices[prop][VALUES] = values;
		m_choices[prop][DISPLAY] = display;
	}
	
	public String[] getChoiceValues(int prop)
	{
		return m_choices[prop][VALUES];
	}
	
	public String[] getChoiceDisplay(int prop)
	{
		return m_choices[prop][DISPLAY];
	}
	
	public String[] getAddDisplay() {
		return m_addDisplay;
	}
	
	/**
	 * Every array here and in in must be non-null, or reading its length throws a
	 * NullPointerException. Example: 2 choice props here and 1 in in gives 3, and in's index 0
	 * becomes index 2.
	 */
	public void merge(ManagedEntitiesSpecials in)
	{		
		String[] intmp = in.m_addDisplay;
		String[] tmp = new String[m_addDisplay.length + intmp.length];
		System.arraycopy(m_addDisplay, 0, tmp, 0, m_addDisplay.length);
		System.arraycopy(intmp, 0, tmp, m_addDisplay.length, intmp.length);
		m_addDisplay = tmp;
		
		intmp = in.m_addProps;
		tmp = new String[m_addProps.length + intmp.length];
		System.arraycopy(m_addProps, 0, tmp, 0, m_addProps.length);
		System.arraycopy(intmp, 0, tmp, m_addProps.length, intmp.length);
		m_addProps = tmp;
		
		intmp = in.m_choiceProps;
		tmp = new String[m_choiceProps.length + intmp.length];
		System.arraycopy(m_choiceProps, 0, tmp, 0, m_choiceProps.length);
		System.arraycopy(intmp, 0, tmp, m_choiceProps.length, intmp.length);
		m_choiceProps = tmp;
		
		String[][][] inchoicetmp = in.m_choices;
		String[][][] choicetmp = new String[m_choices.length + inchoicetmp.length][][];
		System.arraycopy(m_choices, 0, choicetmp, 0, m_choices.length);
		System.arraycopy(inchoicetmp, 0, choicetmp, m_choices.length, inchoicetmp.length);
		m_choices = choicetmp;
	}
	
}
