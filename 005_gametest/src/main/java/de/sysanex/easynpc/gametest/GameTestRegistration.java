/*
 * Registers the mod's game tests with Forge under the easy_npc namespace. The generator method
 * passes GameTestFunctions.create the namespace, a predicate that reports whether a mod id is
 * loaded in Forge's ModList, and the list of test classes. It returns the TestFunctions that
 * create builds from them.
 */
package de.sysanex.easynpc.gametest;

import java.util.Collection;

import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * GameTestHolder ties this class to the easy_npc namespace, so Forge picks up its
 * GameTestGenerator method.
 */
@GameTestHolder("easy_npc")
public class GameTestRegistration {

  /**
   * Forge calls this generator to get the test functions; the tests come from the classes listed
   * below.
   */
  @GameTestGenerator
  public Collection<TestFunction> gameTests() {
    // A test class has to appear in this list to be registered through this generator, so new test
    // classes are added here.
    return GameTestFunctions.create(
        "easy_npc",
        ModList.get()::isLoaded,
        SmokeTest.class,
        BackupTest.class,
        DialogScreenTest.class,
        ModSpawnEggItemTest.class,
        ConditionEvaluationTest.class,
        VillagerVariantTest.class,
        FactionObjectiveTest.class,
        ObjectiveGoalCreationTest.class,
        ExecuteAsUserCommandTest.class,
        PresetCommandSecurityTest.class,
        OwnerCommandTest.class,
        ShoulderCommandTest.class,
        ObjectiveCommandTest.class,
        AttributeCommandTest.class,
        ModelRootCommandTest.class,
        NameCommandTest.class,
        NPCLifecycleCommandTest.class,
        MoveEasyNPCItemTest.class,
        VisibilityAttributeTest.class,
        EnvironmentalAttributeTest.class,
        FactionDefenseTest.class,
        IllagerCrossedArmsTest.class,
        NPCEntityLifecycleTest.class,
        ShoulderTest.class,
        NPCMassLifecycleTest.class,
        NPCStorageWriteTest.class,
        NPCDataIsolationTest.class,
        TradingPersistenceTest.class,
        NpcStateTest.class,
        DialogButtonIdentityTest.class,
        ObjectivePresetTest.class,
        CommandArgumentTypeTest.class,
        NavigationTypeTest.class,
        DistanceActionTest.class,
        IntervalActionAudienceTest.class,
        PresetRoundTripTest.class,
        PresetIdentityTest.class,
        PresetDefaultBaselineTest.class,
        BasePresetTest.class,
        DefaultPresetRoundTripTest.class,
        StoredDataTest.class,
        PresetSpawnTest.class,
        TradingActionTest.class,
        WaitActionTest.class,
        SoundActionTest.class,
        PauseTest.class,
        PlayerIdleTest.class,
        ImmovableAttributeTest.class,
        FallbackActionTest.class,
        MoveActionTest.class,
        OpacityAttributeTest.class,
        BossBarTest.class,
        InventoryTest.class,
        WaterStateAccessTest.class,
        RenderEntityTypeTest.class,
        ObjectiveApiTest.class,
        AssistOwnerTest.class,
        InteractionResultTest.class,
        EasyModelEntitiesTest.class);
  }
}
