package de.sysanex.easynpc.configui.network;

/** Gives the config UI the handler through which it messages the server. */
public final class NetworkMessageHandlerManager {

  private static final ServerNetworkMessageHandler SERVER_HANDLER =
      new ServerNetworkMessageHandler();

  private NetworkMessageHandlerManager() {}

  public static ServerNetworkMessageHandler getServerHandler() {
    return SERVER_HANDLER;
  }
}
