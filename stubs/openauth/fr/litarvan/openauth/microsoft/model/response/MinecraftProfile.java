/*
 * Stand-in for the sign-in library fr.litarvan:openauth, which no registry reachable here serves.
 * Only what the launcher calls: the player's id and name. The launcher passes no skins, so
 * they are not kept.
 */
package fr.litarvan.openauth.microsoft.model.response;

public class MinecraftProfile {
    private final String id;
    private final String name;

    public MinecraftProfile(String id, String name, String[] skins) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
