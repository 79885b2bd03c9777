// Stand-in for an outside library no registry serves: only what this project calls.
package qunar.api.json;

public final class MapperBuilder {

    public static MapperBuilder create() {
        return new MapperBuilder();
    }

    public JsonMapper build() {
        return new JsonMapper();
    }
}
