package app.encoding;

import app.encoderconfig.Configurable;
import app.encoderconfig.ConfigurationModule;
import app.encoders.Encoder;
import app.encoders.EncodingException;
import app.encoders.ObjectEncoder;
import app.encoders.ObjectEncoderContext;
import app.encoders.ValueEncoder;
import app.encoders.ValueWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A configurable {@link Encoder} builder.
 */
public final class EncoderBuilder implements Configurable<EncoderBuilder>  {
	/**
	 * Shared defaults. Every builder starts with the same String, Boolean and Date encoders and
	 * the same throwing fallback.
	 */
	private static final ObjectEncoder<Object> sUnsupportedEncoder = EncoderBuilder::encodeUnsupported;
	private static final ValueEncoder<String> sStringEncoder = EncoderBuilder::encodeString;
	private static final ValueEncoder<Boolean> sBooleanEncoder = EncoderBuilder::encodeBoolean;
	private static final DateEncoder sDateEncoder = new DateEncoder();

	/**
	 * A type is in at most one of these two maps, because each register method removes it from the
	 * other.
	 */
	private final Map<Class<?>, ObjectEncoder<?>> mObjectEncoders = new HashMap<>();
	private final Map<Class<?>, ValueEncoder<?>> mValueEncoders = new HashMap<>();
	/**
	 * Used for types found in neither map. The default throws EncodingException naming the
	 * object's class.
	 */
	private ObjectEncoder<Object> mFallbackEncoder = sUnsupportedEncoder;
	private boolean mSerializeNulls = false;

	/**
	 * Defaults go in first, so a later registration for String, Boolean or Date replaces them.
	 */
	public EncoderBuilder() {
		registerValueEncoder(String.class, sStringEncoder);
		registerValueEncoder(Boolean.class, sBooleanEncoder);
		registerValueEncoder(Date.class, sDateEncoder);
	}

	/**
	 * Fallback object encoder for types without a registered encoder.
	 * @param object Object to encode.
	 * @param context Encoding context.
	 * @throws IOException always, as the type is not supported.
	 */
	private static void encodeUnsupported(Object object, ObjectEncoderContext context) throws IOException {
		throw new EncodingException("Couldn't find encoder for type " + object.getClass().getCanonicalName());
	}

	/**
	 * Registers an object encoder for the given type, replacing any value encoder registered for it.
	 * @param type The type to register encoder for.
	 * @param encoder The object encoder.
	 * @param <T> Type.
	 * @return {@code this} builder.
	 */
	@Override
	public <T> EncoderBuilder registerObjectEncoder(Class<T> type, ObjectEncoder<? super T> encoder) {
		// put replaces any earlier object encoder for this exact type.
		mObjectEncoders.put(type, encoder);
		mValueEncoders.remove(type);
		return this;
	}

	/**
	 * Registers a value encoder for the given type, replacing any object encoder registered for it.
	 * @param type The type to register encoder for.
	 * @param encoder The value encoder.
	 * @param <T> Type.
	 * @return {@code this} builder.
	 */
	public <T> EncoderBuilder registerValueEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
		mValueEncoders.put(type, encoder);
		mObjectEncoders.remove(type);
		return this;
	}

	private static void encodeString(String value, ValueWriter valueWriter) throws IOException {
		valueWriter.writeString(value);
	}

	private static void encodeBoolean(Boolean value, ValueWriter valueWriter) throws IOException {
		valueWriter.writeBoolean(value);
	}

	/**
	 * Returns new instance of {@link Encoder} according to this configuration.
	 * @return New encoder.
	 */
	public Encoder createEncoder() {
		return new Encoder() {
			@Override
			public void encode(Object object, Writer writer) throws IOException {
				// Builder fields are read on each call, so registrations or setSerializeNulls made
				// after createEncoder affect later encodes from this encoder.
				EncoderContext encoderContext = new EncoderContext(writer, mObjectEncoders, mValueEncoders, mFallbackEncoder, mSerializeNulls);
				encoderContext.encodeObject(object, false);
				encoderContext.close();
			}

			@Override
			public String encodeToString(Object object) {
				StringWriter stringWriter = new StringWriter();
				try {
					encode(object, stringWriter);
				} catch(IOException e) {
					throw new UncheckedIOException(e);
				}
				return stringWriter.toString();
			}
		};
	}

	/**
	 * Installs a module (a set of encoders) to this builder.
	 * @param module Module to install.
	 * @return {@code this} builder.
	 */
	public EncoderBuilder installModule(ConfigurationModule module) {
		// The module gets this builder and registers through it. A module installed later replaces
		// earlier encoders for the same type.
		module.configure(this);
		return this;
	}

	/**
	 * Sets whether null values are serialized. Off by default.
	 * @param mSerializeNulls If set to true, null values will be serialized.
	 * @return {@code this} builder.
	 */
	public EncoderBuilder setSerializeNulls(boolean mSerializeNulls) {
		this.mSerializeNulls = mSerializeNulls;
		return this;
	}

	/**
	 * Raw ValueEncoder. The Object overload casts and forwards, so a non-Date value fails with
	 * ClassCastException.
	 */
	private static final class DateEncoder implements ValueEncoder {
		private static final DateFormat isoFormat;
		static {
			// Always UTC with a literal 'Z', and Locale.US keeps digits ASCII. For example, epoch
			// 0 becomes "1970-01-01T00:00:00.000Z".
			isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public void encode(Object value, Object writer) throws IOException {
			encode((Date)value, (ValueWriter)writer);
		}

		public void encode(Date value, ValueWriter valueWriter) throws IOException {
			String formatted;
			synchronized (isoFormat) {
				formatted = isoFormat.format(value);
			}
			valueWriter.writeString(formatted);
		}
	}
}
