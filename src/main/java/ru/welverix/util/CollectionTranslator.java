/*
 * Lazy mapped view of an Iterable. Each iterator wraps a fresh iterator of the source and passes
 * each element through the Mapper as it is read.
 */
package ru.welverix.util;

import java.util.Iterator;

public class CollectionTranslator<From, To> implements Iterable<To>
{
	Iterable<From> m_Coll;
	Mapper<From, To> m_Mapper;
	
	public CollectionTranslator( Iterable<From> Coll, Mapper<From, To> Mapper )
	{
		m_Coll = Coll;
		m_Mapper = Mapper;
	}

	@Override
	public Iterator<To> iterator()
	{
		return new Iterator<To>() 
		{
			Iterator<From> m_Inner = m_Coll.iterator();

			@Override
			public boolean hasNext()
			{
				return m_Inner.hasNext();
			}

			@Override
			public To next()
			{
				From nxt = m_Inner.next();
				// A null source element yields null without the Mapper being called.
				return nxt == null ? null : m_Mapper.Map(nxt);					
			}

			@Override
			public void remove()
			{
				// Removal goes through to the source collection and drops the element last read.
				m_Inner.remove();
			}
		};
	}
}
