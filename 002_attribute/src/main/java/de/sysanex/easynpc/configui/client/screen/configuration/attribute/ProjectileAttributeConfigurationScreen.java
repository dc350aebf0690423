/*
 * Builds a two-page client screen for editing an NPC's projectile attack and sends each change to
 * the server. init loads the current ProjectileData and the explosion power cap from the
 * additional screen data, builds the widgets, and files each page-bound widget under its Page so
 * showPage can hide all but one page. The enabled checkbox and the two page buttons stay visible
 * on both pages. Select box changes, the checkbox, the item save button, mouse releases and screen
 * removal all funnel into sendProjectileData. That method rebuilds a ProjectileData from every
 * widget and sends it only when it differs from the value held in projectileData.
 */
package de.sysanex.easynpc.configui.client.screen.configuration.attribute;

import de.sysanex.easynpc.client.screen.components.RangeSliderButton;
import de.sysanex.easynpc.client.screen.components.SliderButton;
import de.sysanex.easynpc.client.screen.components.Text;
import de.sysanex.easynpc.client.screen.components.TextButton;
import de.sysanex.easynpc.client.screen.components.TextField;
import de.sysanex.easynpc.configui.client.screen.components.Checkbox;
import de.sysanex.easynpc.configui.client.screen.components.SaveButton;
import de.sysanex.easynpc.configui.client.screen.components.SelectBox;
import de.sysanex.easynpc.configui.client.screen.components.SelectOption;
import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.configui.menu.configuration.ConfigurationMenu;
import de.sysanex.easynpc.configui.network.NetworkMessageHandlerManager;
import de.sysanex.easynpc.data.attack.ProjectileData;
import de.sysanex.easynpc.data.attack.ProjectileHitEffect;
import de.sysanex.easynpc.data.attack.ProjectileImpactEffect;
import de.sysanex.easynpc.data.attack.ProjectileTrailParticle;
import de.sysanex.easynpc.data.attack.ProjectileType;
import de.sysanex.easynpc.network.components.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class ProjectileAttributeConfigurationScreen<T extends ConfigurationMenu>
    extends AttributeConfigurationScreen<T> {

  /**
   * Layout values in pixels, applied relative to leftPos for x and buttonTopPos for y.
   */
  private static final int LABEL_OFFSET = 10;
  private static final int WIDGET_OFFSET = 110;
  private static final int WIDGET_WIDTH = 150;
  private static final int WIDGET_HEIGHT = 16;
  private static final int SAVE_BUTTON_WIDTH = 20;
  private static final int PAGE_BUTTON_WIDTH = 60;
  private static final int LABEL_TOP_OFFSET = 4;
  /**
   * Used both as the text field's pixel width and as its character limit.
   */
  private static final int PROJECTILE_ITEM_MAXIMUM_LENGTH = 128;
  /**
   * ARGB colours for the item text field: light grey for a registered item id, red otherwise.
   */
  private static final int VALID_TEXT_COLOR = 0xFFE0E0E0;
  private static final int INVALID_TEXT_COLOR = 0xFFFF5555;

  /**
   * Row offsets for each control. The two pages reuse the same rows from 70 to 170, because only
   * one page's widgets are visible at a time.
   */
  private static final int ENABLED_TOP_OFFSET = 25;
  private static final int PAGE_BUTTON_TOP_OFFSET = 45;
  private static final int PROJECTILE_TYPE_TOP_OFFSET = 70;
  private static final int PROJECTILE_ITEM_TOP_OFFSET = 90;
  private static final int DAMAGE_TOP_OFFSET = 110;
  private static final int VELOCITY_TOP_OFFSET = 130;
  private static final int INACCURACY_TOP_OFFSET = 150;
  private static final int KNOCKBACK_TOP_OFFSET = 170;
  private static final int SHOT_COUNT_TOP_OFFSET = 190;
  private static final int TRAIL_PARTICLE_TOP_OFFSET = 70;
  private static final int IMPACT_EFFECT_TOP_OFFSET = 90;
  private static final int EXPLOSION_POWER_TOP_OFFSET = 110;
  private static final int HIT_EFFECT_TOP_OFFSET = 130;
  private static final int HIT_EFFECT_LEVEL_TOP_OFFSET = 150;
  private static final int HIT_EFFECT_SECONDS_TOP_OFFSET = 170;

  /**
   * Holds the widgets of each page so showPage can toggle their visibility. It is rebuilt on every
   * init.
   */
  private final EnumMap<Page, List<AbstractWidget>> pageWidgets = new EnumMap<>(Page.class);
  /**
   * Kept across init calls, so a rebuilt screen (for example after a resize) reopens on the page
   * that was shown.
   */
  private Page page = Page.PROJECTILE;
  private Button projectilePageButton;
  private Button effectsPageButton;

  /**
   * Last loaded or sent state. sendProjectileData compares against it to skip unchanged sends, and
   * the item save button compares against its item.
   */
  private ProjectileData projectileData = ProjectileData.DEFAULT;
  /**
   * Stays 0 when no screen data arrives. A value of 0 disables the explosion slider and clamps any
   * sent power to 0.
   */
  private int maximumExplosionPower = 0;

  private Checkbox enabledCheckbox;
  private SelectBox<ProjectileType> projectileTypeSelectBox;
  private TextField projectileItemTextField;
  private Button projectileItemSaveButton;
  private RangeSliderButton damageSlider;
  private RangeSliderButton velocitySlider;
  private RangeSliderButton inaccuracySlider;
  private RangeSliderButton knockbackSlider;
  private RangeSliderButton shotCountSlider;
  private SelectBox<ProjectileTrailParticle> trailParticleSelectBox;
  private SelectBox<ProjectileImpactEffect> impactEffectSelectBox;
  private SelectBox<ProjectileHitEffect> hitEffectSelectBox;
  private RangeSliderButton explosionPowerSlider;
  private RangeSliderButton hitEffectLevelSlider;
  private RangeSliderButton hitEffectSecondsSlider;

  public ProjectileAttributeConfigurationScreen(T menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
  }

  /**
   * Labels each enum constant with the translated text of prefix plus its lower-case name. For
   * example, "projectile_type." with ITEM gives the key "projectile_type.item". Options keep the
   * enum's declaration order.
   */
  private static <E extends Enum<E>> List<SelectOption<E>> createOptions(
      E[] values, String translationPrefix) {
    return Arrays.stream(values)
        .map(
            value ->
                SelectOption.of(
                    TextComponent.getTranslatedConfigText(
                            translationPrefix + value.name().toLowerCase(Locale.ROOT))
                        .getString(),
                    value))
        .toList();
  }

  /**
   * Returns null both when the text is not a valid identifier and when no item is registered under
   * it, so callers treat both cases as invalid input.
   */
  private static Identifier parseProjectileItem(String value) {
    Identifier projectileItem = Identifier.tryParse(value);
    if (projectileItem != null && BuiltInRegistries.ITEM.containsKey(projectileItem)) {
      return projectileItem;
    }
    return null;
  }

  @Override
  public void init() {
    super.init();

    // Without screen data, the previous values (initially the defaults) are used to seed the
    // widgets.
    AdditionalScreenData additionalScreenData = getAdditionalScreenData();
    if (additionalScreenData != null) {
      this.projectileData = additionalScreenData.getProjectileData();
      this.maximumExplosionPower = additionalScreenData.getProjectileMaximumExplosionPower();
    }
    // Fresh lists each init, so showPage only toggles widgets created in this pass.
    this.pageWidgets.clear();
    for (Page widgetPage : Page.values()) {
      this.pageWidgets.put(widgetPage, new ArrayList<>());
    }

    this.projectileTypeSelectBox =
        addPageWidget(
            Page.PROJECTILE,
            createSelectBox(
                PROJECTILE_TYPE_TOP_OFFSET,
                createOptions(ProjectileType.values(), "projectile_type."),
                projectileType -> {
                  // Enables or disables the item field before sending, so the save button state
                  // matches the new type.
                  updateProjectileItemTextField(projectileType);
                  sendProjectileData();
                }));
    this.projectileTypeSelectBox.selectByValue(this.projectileData.projectileType());

    this.trailParticleSelectBox =
        addPageWidget(
            Page.EFFECTS,
            createSelectBox(
                TRAIL_PARTICLE_TOP_OFFSET,
                createOptions(ProjectileTrailParticle.values(), "projectile_trail_particle."),
                trailParticle -> sendProjectileData()));
    this.trailParticleSelectBox.selectByValue(this.projectileData.trailParticle());

    this.impactEffectSelectBox =
        addPageWidget(
            Page.EFFECTS,
            createSelectBox(
                IMPACT_EFFECT_TOP_OFFSET,
                createOptions(ProjectileImpactEffect.values(), "projectile_impact_effect."),
                impactEffect -> {
                  // The explosion slider only becomes usable for the EXPLOSION effect, and only
                  // when the server cap is positive.
                  updateExplosionPowerSlider(impactEffect);
                  sendProjectileData();
                }));
    this.impactEffectSelectBox.selectByValue(this.projectileData.impactEffect());

    this.hitEffectSelectBox =
        addPageWidget(
            Page.EFFECTS,
            createSelectBox(
                HIT_EFFECT_TOP_OFFSET,
                createOptions(ProjectileHitEffect.values(), "projectile_hit_effect."),
                hitEffect -> {
                  updateHitEffectSliders(hitEffect);
                  sendProjectileData();
                }));
    this.hitEffectSelectBox.selectByValue(this.projectileData.hitEffect());

    // Added with addRenderableWidget rather than addPageWidget, so both page buttons stay visible
    // on every page. showPage greys out the one for the current page.
    this.projectilePageButton =
        addRenderableWidget(
            new TextButton(
                this.leftPos + LABEL_OFFSET,
                this.buttonTopPos + PAGE_BUTTON_TOP_OFFSET,
                PAGE_BUTTON_WIDTH,
                "projectile_page.projectile",
                onPress -> showPage(Page.PROJECTILE)));
    this.effectsPageButton =
        addRenderableWidget(
            new TextButton(
                this.leftPos + LABEL_OFFSET + PAGE_BUTTON_WIDTH + 2,
                this.buttonTopPos + PAGE_BUTTON_TOP_OFFSET,
                PAGE_BUTTON_WIDTH,
                "projectile_page.effects",
                onPress -> showPage(Page.EFFECTS)));

    // Not bound to a page, so the enabled toggle is reachable from both pages.
    this.enabledCheckbox =
        addRenderableWidget(
            new Checkbox(
                this.leftPos + LABEL_OFFSET,
                this.buttonTopPos + ENABLED_TOP_OFFSET,
                "projectile_enabled",
                this.projectileData.enabled(),
                checkbox -> sendProjectileData()));

    this.projectileItemTextField =
        addPageWidget(
            Page.PROJECTILE,
            new TextField(
                this.font,
                this.leftPos + WIDGET_OFFSET,
                this.buttonTopPos + PROJECTILE_ITEM_TOP_OFFSET,
                PROJECTILE_ITEM_MAXIMUM_LENGTH,
                WIDGET_HEIGHT,
                this.projectileData.projectileItem().toString(),
                PROJECTILE_ITEM_MAXIMUM_LENGTH));
    // Placed 20 / 10 = 2 pixels right of the text field and one pixel higher.
    this.projectileItemSaveButton =
        addPageWidget(
            Page.PROJECTILE,
            new SaveButton(
                this.projectileItemTextField.getX()
                    + this.projectileItemTextField.getWidth()
                    + SAVE_BUTTON_WIDTH / 10,
                this.projectileItemTextField.getY() - 1,
                onPress -> saveProjectileItem()));
    // Registered after the save button exists, because the responder updates that button on every
    // keystroke. It recolours the text red while the id does not resolve to a registered item.
    this.projectileItemTextField.setResponder(
        projectileItem -> {
          this.projectileItemTextField.setTextColor(
              parseProjectileItem(projectileItem) != null
                  ? VALID_TEXT_COLOR
                  : INVALID_TEXT_COLOR);
          updateProjectileItemSaveButton();
        });
    // Sets the field's initial editability from the loaded projectile type.
    updateProjectileItemTextField(this.projectileData.projectileType());

    // Arguments after the offset are current value, minimum, maximum, default and step. For damage
    // that is 0.5 to 100 in steps of 0.5, with default 6.
    this.damageSlider =
        addPageWidget(
            Page.PROJECTILE,
            createSlider(
                DAMAGE_TOP_OFFSET,
                this.projectileData.damage(),
                0.5d,
                100.0d,
                6.0d,
                0.5d,
                SliderButton.Type.DOUBLE));
    this.velocitySlider =
        addPageWidget(
            Page.PROJECTILE,
            createSlider(
                VELOCITY_TOP_OFFSET,
                this.projectileData.velocity(),
                0.5d,
                5.0d,
                3.0d,
                0.1d,
                SliderButton.Type.DOUBLE));
    this.inaccuracySlider =
        addPageWidget(
            Page.PROJECTILE,
            createSlider(
                INACCURACY_TOP_OFFSET,
                this.projectileData.inaccuracy(),
                0d,
                20.0d,
                2.0d,
                0.5d,
                SliderButton.Type.DOUBLE));
    // Knockback and shot count use integer sliders. Their double values are still rounded when
    // sent.
    this.knockbackSlider =
        addPageWidget(
            Page.PROJECTILE,
            createSlider(
                KNOCKBACK_TOP_OFFSET,
                this.projectileData.knockback(),
                0d,
                5.0d,
                0d,
                1d,
                SliderButton.Type.INTEGER));
    this.shotCountSlider =
        addPageWidget(
            Page.PROJECTILE,
            createSlider(
                SHOT_COUNT_TOP_OFFSET,
                this.projectileData.shotCount(),
                1d,
                8.0d,
                1d,
                1d,
                SliderButton.Type.INTEGER));

    // The shown value is clamped to the server cap. The upper bound is at least 1 so the slider
    // range is never empty. For example, with a cap of 0 the range is 0 to 1, the value becomes
    // min(power, 0), and updateExplosionPowerSlider then deactivates the slider.
    this.explosionPowerSlider =
        addPageWidget(
            Page.EFFECTS,
            createSlider(
                EXPLOSION_POWER_TOP_OFFSET,
                Math.min(this.projectileData.explosionPower(), this.maximumExplosionPower),
                0d,
                Math.max(this.maximumExplosionPower, 1),
                0d,
                0.5d,
                SliderButton.Type.DOUBLE));
    // Called only after the slider exists, since it sets the slider's active flag.
    updateExplosionPowerSlider(this.projectileData.impactEffect());

    this.hitEffectLevelSlider =
        addPageWidget(
            Page.EFFECTS,
            createSlider(
                HIT_EFFECT_LEVEL_TOP_OFFSET,
                this.projectileData.hitEffectLevel(),
                1d,
                5.0d,
                1d,
                1d,
                SliderButton.Type.INTEGER));
    this.hitEffectSecondsSlider =
        addPageWidget(
            Page.EFFECTS,
            createSlider(
                HIT_EFFECT_SECONDS_TOP_OFFSET,
                this.projectileData.hitEffectSeconds(),
                1d,
                60.0d,
                5.0d,
                1d,
                SliderButton.Type.INTEGER));
    // Deactivates level and duration when the loaded hit effect is NONE. showPage runs last,
    // because it needs every page widget registered and both page buttons built.
    updateHitEffectSliders(this.projectileData.hitEffect());
    showPage(this.page);
  }

  /**
   * Records the widget under its page and registers it with the screen, returning it so the caller
   * can keep a typed reference.
   */
  private <W extends AbstractWidget> W addPageWidget(Page widgetPage, W widget) {
    this.pageWidgets.get(widgetPage).add(widget);
    return addRenderableWidget(widget);
  }

  /**
   * Each page-bound widget is visible only on its own page. Hidden widgets also lose focus, so key
   * input cannot reach an invisible text field.
   */
  private void showPage(Page shownPage) {
    this.page = shownPage;
    this.pageWidgets.forEach(
        (widgetPage, widgets) -> {
          for (AbstractWidget widget : widgets) {
            widget.visible = widgetPage == shownPage;
            if (!widget.visible) {
              widget.setFocused(false);
            }
          }
        });
    this.projectilePageButton.active = shownPage != Page.PROJECTILE;
    this.effectsPageButton.active = shownPage != Page.EFFECTS;
  }

  private <E> SelectBox<E> createSelectBox(
      int topOffset, List<SelectOption<E>> options, Consumer<E> onChange) {
    return new SelectBox<>(
        this.leftPos + WIDGET_OFFSET,
        this.buttonTopPos + topOffset,
        WIDGET_WIDTH,
        WIDGET_HEIGHT,
        options,
        onChange);
  }

  private RangeSliderButton createSlider(
      int topOffset,
      double value,
      double minimumValue,
      double maximumValue,
      double defaultValue,
      double stepSize,
      SliderButton.Type sliderType) {
    // The change callback is empty, so dragging a slider sends nothing. The values are picked up
    // by the send in mouseReleased or removed.
    return new RangeSliderButton(
        this.leftPos + WIDGET_OFFSET,
        this.buttonTopPos + topOffset,
        WIDGET_WIDTH,
        WIDGET_HEIGHT,
        value,
        minimumValue,
        maximumValue,
        defaultValue,
        stepSize,
        sliderType,
        slider -> {});
  }

  private void updateExplosionPowerSlider(ProjectileImpactEffect impactEffect) {
    this.explosionPowerSlider.active =
        this.maximumExplosionPower > 0 && impactEffect == ProjectileImpactEffect.EXPLOSION;
  }

  /**
   * Level and duration only matter when a hit effect is chosen, so both follow whether the effect
   * is NONE.
   */
  private void updateHitEffectSliders(ProjectileHitEffect hitEffect) {
    boolean hasHitEffect = hitEffect != ProjectileHitEffect.NONE;
    this.hitEffectLevelSlider.active = hasHitEffect;
    this.hitEffectSecondsSlider.active = hasHitEffect;
  }

  /**
   * Only the ITEM projectile type uses the item id, so for other types the field is read-only and
   * inactive, which also disables the save button.
   */
  private void updateProjectileItemTextField(ProjectileType projectileType) {
    boolean isItemProjectile = projectileType == ProjectileType.ITEM;
    this.projectileItemTextField.setEditable(isItemProjectile);
    this.projectileItemTextField.active = isItemProjectile;
    updateProjectileItemSaveButton();
  }

  /**
   * Returns an id only when the text names a registered item that differs from the stored one.
   * Retyping the current id returns null, which keeps the save button disabled.
   */
  private Identifier getChangedProjectileItem() {
    Identifier projectileItem = parseProjectileItem(this.projectileItemTextField.getValue());
    if (projectileItem != null && !projectileItem.equals(this.projectileData.projectileItem())) {
      return projectileItem;
    }
    return null;
  }

  private void updateProjectileItemSaveButton() {
    // Both conditions are needed: an inactive field (non-ITEM type) disables saving even when its
    // text holds a new valid id.
    this.projectileItemSaveButton.active =
        this.projectileItemTextField.active && getChangedProjectileItem() != null;
  }

  /**
   * Sending stores the new item in projectileData, so the following update finds no change and
   * disables the button again.
   */
  private void saveProjectileItem() {
    Identifier projectileItem = getChangedProjectileItem();
    if (projectileItem == null) {
      return;
    }
    sendProjectileData(projectileItem);
    updateProjectileItemSaveButton();
  }

  /**
   * Reuses the stored item, so unsaved text in the item field is never sent by other widget
   * changes. Only saveProjectileItem passes a new item.
   */
  private void sendProjectileData() {
    sendProjectileData(this.projectileData.projectileItem());
  }

  /**
   * Builds the full state from all widgets at once, rounding integer slider values and capping
   * explosion power at the server maximum. For example, with a cap of 4, a target of 6.5 is sent
   * as 4.0.
   */
  private void sendProjectileData(Identifier projectileItem) {
    ProjectileData updatedProjectileData =
        new ProjectileData(
            this.enabledCheckbox.selected(),
            this.damageSlider.getTargetValue(),
            this.velocitySlider.getTargetValue(),
            this.inaccuracySlider.getTargetValue(),
            this.trailParticleSelectBox.getSelectedValue(),
            this.impactEffectSelectBox.getSelectedValue(),
            Math.min(this.explosionPowerSlider.getTargetValue(), this.maximumExplosionPower),
            this.projectileTypeSelectBox.getSelectedValue(),
            projectileItem,
            Math.round(this.knockbackSlider.getTargetValue()),
            Math.round(this.shotCountSlider.getTargetValue()),
            this.hitEffectSelectBox.getSelectedValue(),
            Math.round(this.hitEffectLevelSlider.getTargetValue()),
            Math.round(this.hitEffectSecondsSlider.getTargetValue()));
    // Skips the network call when nothing changed. Sends are triggered on every mouse release, so
    // this check keeps ordinary clicks from producing messages.
    if (updatedProjectileData.equals(this.projectileData)) {
      return;
    }
    this.projectileData = updatedProjectileData;
    NetworkMessageHandlerManager.getServerHandler()
        .projectileDataChange(getEasyNPCUUID(), updatedProjectileData);
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    // Fires after each mouse release anywhere on the screen, which is how finished slider drags
    // get sent.
    boolean result = super.mouseReleased(event);
    sendProjectileData();
    return result;
  }

  @Override
  public void removed() {
    // Sends before the superclass teardown, so slider changes made without a final mouse release
    // are not lost.
    sendProjectileData();
    super.removed();
  }

  /**
   * Labels sit four pixels below their row offset so the text lines up with the 16-pixel-high
   * widgets beside it.
   */
  private void drawLabel(GuiGraphicsExtractor guiGraphics, String translationKey, int topOffset) {
    Text.drawConfigString(
        guiGraphics,
        this.font,
        translationKey,
        this.leftPos + LABEL_OFFSET,
        this.buttonTopPos + topOffset + LABEL_TOP_OFFSET);
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

    // Draws only the labels of the current page, matching the rows showPage made visible.
    if (this.page == Page.PROJECTILE) {
      drawLabel(guiGraphics, "projectile_type", PROJECTILE_TYPE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_item", PROJECTILE_ITEM_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_damage", DAMAGE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_velocity", VELOCITY_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_inaccuracy", INACCURACY_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_knockback", KNOCKBACK_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_shot_count", SHOT_COUNT_TOP_OFFSET);
    } else {
      drawLabel(guiGraphics, "projectile_trail_particle", TRAIL_PARTICLE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_impact_effect", IMPACT_EFFECT_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_explosion_power", EXPLOSION_POWER_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect", HIT_EFFECT_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect_level", HIT_EFFECT_LEVEL_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect_seconds", HIT_EFFECT_SECONDS_TOP_OFFSET);
    }
  }

  /**
   * The two tabs of the screen, and the keys of pageWidgets.
   */
  private enum Page {
    PROJECTILE,
    EFFECTS
  }
}
