// Stand-in for an outside library no registry serves: hands on to Jackson.
package qunar.api.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

public final class JsonMapper {

    private final ObjectMapper mapper = new ObjectMapper();

    public <T> T readValue(Reader reader, TypeReference<T> type) throws IOException {
        return mapper.readValue(reader, type);
    }
}
