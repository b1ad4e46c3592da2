/*
 * Every Serializer operation of this single shared object is passed straight on to BIRT's own
 * SerializerImpl instance, with no behaviour added. Callers reach it only through instance(),
 * since the constructor is private. Each write, read, XML and preferences call then hands over its
 * arguments unchanged. It returns or throws whatever the wrapped serializer returns or throws.
 */
package com.obvivio.birt.chart.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.Serializer;
import org.eclipse.birt.chart.model.component.ChartPreferences;
import org.eclipse.birt.chart.model.impl.SerializerImpl;
import org.eclipse.emf.common.util.URI;

/**
 * Serializer of every chart report item and chart theme. It hands the chart XML on to BIRT's
 * serializer, so that what it writes stays readable by BIRT and the other way round.
 */
public class ActuateChartSerializer implements Serializer
{

	/**
	 * Created eagerly when the class loads, so instance() needs no locking and hands every caller
	 * the same object.
	 */
	private static final ActuateChartSerializer instance = new ActuateChartSerializer( );

	/**
	 * All methods forward to this BIRT serializer, so the chart XML format read and written here
	 * is whatever that serializer reads and writes.
	 */
	private final Serializer serializer = SerializerImpl.instance( );

	private ActuateChartSerializer( )
	{
	}

	/**
	 * Returns the shared instance.
	 */
	public static ActuateChartSerializer instance( )
	{
		return instance;
	}

	public void write( Chart cModel, OutputStream os ) throws IOException
	{
		serializer.write( cModel, os );
	}

	public void write( Chart cModel, URI uri ) throws IOException
	{
		serializer.write( cModel, uri );
	}

	/**
	 * The returned stream is built by the wrapped serializer, with bStripHeaders passed through as
	 * given.
	 */
	public ByteArrayOutputStream asXml( Chart cModel, boolean bStripHeaders )
			throws IOException
	{
		return serializer.asXml( cModel, bStripHeaders );
	}

	public void savePreferences( ChartPreferences preferences, OutputStream os )
			throws IOException
	{
		serializer.savePreferences( preferences, os );
	}

	public Chart read( InputStream is ) throws IOException
	{
		return serializer.read( is );
	}

	public Chart read( URI uri ) throws IOException
	{
		return serializer.read( uri );
	}

	public Chart readEmbedded( URI uri ) throws IOException
	{
		return serializer.readEmbedded( uri );
	}

	public Chart fromXml( ByteArrayInputStream byaisModel, boolean bStripHeaders )
			throws IOException
	{
		return serializer.fromXml( byaisModel, bStripHeaders );
	}

	public ChartPreferences loadPreferences( InputStream is ) throws IOException
	{
		return serializer.loadPreferences( is );
	}
}
