// Stand-in for the game's Options (not available here): the client's settings; here only its key
// mappings (the vanilla ones aren't modelled; mods' ones are added by KeyMappingHelper).
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
