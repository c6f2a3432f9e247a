/*
 * Holds named values in a synchronized map so that fields can be stored outside an object's
 * declared fields. set with null removes the entry. Each typed getter returns its type's zero for
 * a missing name and also stores that zero, so a later get returns a boxed zero instead of null.
 * Typed setters box the primitive before storing it.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JrFields implements Serializable 
{
	/**
	 * getMap recreates the map if this field is ever null, which is why every access goes through
	 * getMap rather than this field.
	 */
	private volatile Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

	private Map<String, Object> getMap() 
	{
		if (map == null) 
		{
			map = Collections.synchronizedMap(new HashMap<String, Object>());
		}

		return map;
	}

	public Object get(String name) 
	{
		return getMap().get(name);
	}

	public void set(String name, Object value) 
	{
		// A null value removes the name, so get afterwards returns null, as it does for a name
		// that was never set.
		if (value != null) 
		{
			getMap().put(name, value);
		}
		else 
		{
			getMap().remove(name);
		}
	}

	public double getDouble(String name) 
	{
		// The cast assumes the stored box matches the getter; after setInt("x", 1), getDouble("x")
		// throws ClassCastException.
		Double d = (Double)getMap().get(name);

		if (d == null) 
		{
			d = Double.valueOf(0.0D);
			// The check and the put are separate synchronized calls, so the default is written
			// only if the name was missing at the time of the check.
			getMap().put(name, d);
		}

		return d.doubleValue();
	}

	public void setDouble(String name, double d) 
	{
		getMap().put(name, Double.valueOf(d));
	}

	public long getLong(String name) 
	{
		Long l = (Long)getMap().get(name);

		if (l == null) 
		{
			l = Long.valueOf(0L);
			getMap().put(name, l);
		}

		return l.longValue();
	}

	public void setLong(String name, long l) 
	{
		getMap().put(name, Long.valueOf(l));
	}

	public boolean getBoolean(String name) 
	{
		Boolean b = (Boolean)getMap().get(name);

		if (b == null) 
		{
			b = Boolean.valueOf(false);
			getMap().put(name, b);
		}

		return b.booleanValue();
	}

	public void setBoolean(String name, boolean b) 
	{
		getMap().put(name, Boolean.valueOf(b));
	}

	public char getChar(String name) 
	{
		Character c = (Character)getMap().get(name);

		if (c == null) 
		{
			c = Character.valueOf('\000');
			getMap().put(name, c);
		}

		return c.charValue();
	}

	public void setChar(String name, char c) 
	{
		getMap().put(name, Character.valueOf(c));
	}

	public int getInt(String name) 
	{
		Integer i = (Integer)getMap().get(name);

		if (i == null) 
		{
			i = Integer.valueOf(0);
			getMap().put(name, i);
		}

		return i.intValue();
	}

	public void setInt(String name, int i) 
	{
		getMap().put(name, Integer.valueOf(i));
	}
	
	public byte getByte(String name) 
	{
		Byte i = (Byte)getMap().get(name);

		if (i == null) 
		{
			i = Byte.valueOf((byte) 0);
			getMap().put(name, i);
		}

		return i.byteValue();
	}

	public void setByte(String name, byte i) 
	{
		getMap().put(name, Byte.valueOf(i));
	}
	
	public short getShort(String name) 
	{
		Short i = (Short)getMap().get(name);

		if (i == null) 
		{
			i = Short.valueOf((short) 0);
			getMap().put(name, i);
		}

		return i.shortValue();
	}

	public void setShort(String name, short i) 
	{
		getMap().put(name, Short.valueOf(i));
	}

	public float getFloat(String name) 
	{
		Float f = (Float)getMap().get(name);

		if (f == null) 
		{
			f = Float.valueOf(0.0F);
			getMap().put(name, f);
		}

		return f.floatValue();
	}

	public void setFloat(String name, float f) 
	{
		getMap().put(name, Float.valueOf(f));
	}
}
