package app.encoding;

import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.encoders.ValueEncoder;
import app.encoders.ValueWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes one object as JSON to a Writer, using the encoders registered on an EncoderBuilder.
 */
final class EncoderContext implements ObjectEncoderContext, ValueWriter {
	private final Writer writer;
	private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
	private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
	private final ObjectEncoder<Object> fallbackEncoder;
	private final boolean serializeNulls;
	/** Whether the next field is the first of the object being written. */
	private boolean firstField;

	EncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
			Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder,
			boolean serializeNulls) {
		this.writer = writer;
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
		this.fallbackEncoder = fallbackEncoder;
		this.serializeNulls = serializeNulls;
	}

	/**
	 * Writes a value: null, a value from its ValueEncoder, or an object from its ObjectEncoder
	 * (the fallback where none is registered). An inline object's fields go into the object
	 * being written, without braces of their own.
	 */
	@SuppressWarnings("unchecked")
	void encodeObject(Object value, boolean inline) throws IOException {
		if (value == null) {
			writer.write("null");
			return;
		}
		ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(value.getClass());
		if (valueEncoder != null) {
			valueEncoder.encode(value, this);
			return;
		}
		ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(value.getClass());
		if (objectEncoder == null) {
			objectEncoder = fallbackEncoder;
		}
		if (inline) {
			objectEncoder.encode(value, this);
			return;
		}
		writer.write('{');
		firstField = true;
		objectEncoder.encode(value, this);
		writer.write('}');
		firstField = false;
	}

	@Override
	public ObjectEncoderContext add(String name, Object value) throws IOException {
		if (value == null && !serializeNulls) {
			return this;
		}
		if (!firstField) {
			writer.write(',');
		}
		firstField = false;
		writeString(name);
		writer.write(':');
		encodeObject(value, false);
		return this;
	}

	@Override
	public void writeString(String value) throws IOException {
		writer.write('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				writer.write('\\');
				writer.write(c);
			} else if (c < 0x20) {
				writer.write(String.format("\\u%04x", (int) c));
			} else {
				writer.write(c);
			}
		}
		writer.write('"');
	}

	@Override
	public void writeBoolean(boolean value) throws IOException {
		writer.write(String.valueOf(value));
	}

	void close() throws IOException {
		writer.flush();
	}
}
