package app.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.encoders.Encoder;
import app.encoders.EncodingException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Date;
import org.junit.Test;

public class EncoderBuilderTest {
    static final class Call {
        String name;
        Boolean missed;
        Date at;
        Call transfer;
        String note;
    }

    private static EncoderBuilder builder() {
        return new EncoderBuilder().installModule(config -> config.registerObjectEncoder(Call.class,
                (call, context) -> context.add("name", call.name).add("missed", call.missed)
                        .add("at", call.at).add("transfer", call.transfer).add("note", call.note)));
    }

    private static Call call() {
        Call call = new Call();
        call.name = "Ann \"A\"\n";
        call.missed = true;
        call.at = new Date(0);
        call.transfer = new Call();
        call.transfer.name = "Bob";
        return call;
    }

    @Test
    public void writesObjectsNestedObjectsStringsBooleansAndDatesAsJson() throws Exception {
        StringWriter writer = new StringWriter();
        builder().createEncoder().encode(call(), writer);
        assertEquals("{\"name\":\"Ann \\\"A\\\"\\u000a\",\"missed\":true,\"at\":\"1970-01-01T00:00:00.000Z\","
                + "\"transfer\":{\"name\":\"Bob\"}}", writer.toString());
    }

    @Test
    public void writesNullsOnlyWhenAskedTo() {
        Call call = new Call();
        call.missed = false;
        assertEquals("{\"missed\":false}", builder().createEncoder().encodeToString(call));
        assertEquals("{\"name\":null,\"missed\":false,\"at\":null,\"transfer\":null,\"note\":null}",
                builder().setSerializeNulls(true).createEncoder().encodeToString(call));
    }

    @Test
    public void failsOnATypeWithoutEncoder() throws Exception {
        Encoder encoder = builder().createEncoder();
        try {
            encoder.encode(42, new StringWriter());
            fail();
        } catch (EncodingException e) {
            assertTrue(e.getMessage().endsWith("java.lang.Integer"));
        }
        try {
            encoder.encodeToString(42);
            fail();
        } catch (UncheckedIOException e) {
            assertTrue(e.getCause() instanceof EncodingException);
        }
    }
}
