package com.telnelin.runtime.support;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the runtime's reader of this machine's licence: the map in
 * {@code ${telnelin.runtime.data-dir}/license.json}, empty when the file is absent. It only
 * reads; activation, which writes that file, belongs to the runtime and is not here.
 */
@Component
public class LocalLicense {

    private final ObjectMapper json = new ObjectMapper();
    private final Path file;

    public LocalLicense(@Value("${telnelin.runtime.data-dir:./data/runtime}") String dataDir) {
        this.file = Path.of(dataDir).resolve("license.json");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> read() throws Exception {
        if (!Files.exists(file)) return Map.of();
        return json.readValue(Files.readString(file), Map.class);
    }
}
