/*
 * Builds and runs a borderless JavaFX launcher window. It has a dark title bar that you drag to
 * move, an update banner, a main panel with the logo, status text, progress bar and play buttons,
 * an account menu, and a settings panel, all stacked in one StackPane. Control starts at show,
 * which signs in the active saved account or migrates an old single-token file. switchAccount then
 * refreshes the session on a background thread and, through Platform.runLater, turns the main
 * button into Play, Play Offline or Login. The fields isReadyToPlay, isLoggedIn, authResult and
 * shownAccount carry that state between handlers, and the play handlers pass authResult to
 * LauncherEngine, which reports back through updateProgress.
 */
package party.komas19.microclient.launcher;

import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LauncherWindow {
    private Stage stage;
    private Label statusLabel;
    private ProgressBar progressBar;
    private Button playButton;
    private Button playBetaButton;
    private Button settingsButton;
    private Label launcherTitleLabel;
    private Label updateLabel;
    private Button updateBtn;
    
    /**
     * Session from the last successful refresh of shownAccount; set back to null at every account
     * switch and read by handlePlay and handlePlayBeta.
     */
    private MicrosoftAuthResult authResult;
    /** The account that switchAccount showed last. A refresh for any other account is dropped. */
    private AccountManager.Account shownAccount;
    
    /**
     * Scene coordinates of the last press on the title bar, kept so a drag moves the stage without
     * the window jumping to put its corner under the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    
    private VBox mainLayout;
    private VBox settingsLayout;
    private StackPane rootPane;

    /**
     * True once the main button launches something, online or offline; applyLanguage uses it to
     * pick the play or login label, and it gates the beta button.
     */
    private boolean isReadyToPlay = false;
    /**
     * Set by switchAccount; while false, applyLanguage also resets the account label to the
     * not-logged-in text.
     */
    private boolean isLoggedIn = false;

    /**
     * Builds every control at once; nothing appears until show is called.
     */
    public LauncherWindow(Stage stage) {
        this.stage = stage;
        initUI();
    }

    /**
     * The order matters: the main and settings layouts must exist before the title bar and scene
     * wrap rootPane, and the update banner is inserted into the finished container last.
     */
    private void initUI() {
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle("MicroClient");
        stage.setWidth(800);
        stage.setHeight(550);
        stage.setResizable(false);
        
        // Reads the Windows theme setting through reg query; a line naming SystemUsesLightTheme
        // that contains 0x0 means dark. On any other system the command fails or prints no such
        // line, the exception is swallowed, and the light default stands.
        boolean isDarkMode = false;
        try {
            Process process = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize\" /v SystemUsesLightTheme");
            Scanner sc = new Scanner(process.getInputStream());
            while(sc.hasNextLine()){
                String line = sc.nextLine();
                if(line.contains("SystemUsesLightTheme")) {
                    if(line.contains("0x0")) isDarkMode = true;
                    // Stops at the first matching line, whatever its value.
                    break;
                }
            }
            sc.close();
        } catch (Exception ignored) {}
        
        // A dark system theme gets the white window icon, a light one the black icon.
        String iconFile = isDarkMode ? "/icon_white.png" : "/icon_black.png";
        try {
            stage.getIcons().add(new Image(getClass().getResourceAsStream(iconFile)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // rootPane stacks the main layout, the two corner overlays and, once opened, the settings
        // panel on top of each other.
        rootPane = new StackPane();
        rootPane.getStyleClass().add("root-pane");

        buildMainLayout();
        buildSettingsLayout();

        // Custom Title Bar
        HBox titleBar = new HBox();
        titleBar.setAlignment(Pos.CENTER_RIGHT);
        titleBar.setStyle("-fx-background-color: #1a1a2e; -fx-padding: 8 12 8 12;");
        
        // The title bar is always dark, so its icon is always the white one, whatever the system
        // theme.
        ImageView titleIcon = new ImageView(new Image(getClass().getResourceAsStream("/icon_white.png")));
        titleIcon.setFitWidth(18);
        titleIcon.setFitHeight(18);
        
        launcherTitleLabel = new Label("MicroClient");
        launcherTitleLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 0 0 0 10;");
        HBox leftBox = new HBox(titleIcon, launcherTitleLabel);
        leftBox.setAlignment(Pos.CENTER_LEFT);
        // Letting the left box grow pushes the minimize and close buttons to the right edge.
        HBox.setHgrow(leftBox, Priority.ALWAYS);
        
        Button minimizeBtn = new Button("—");
        minimizeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #a2a2a2; -fx-font-weight: bold; -fx-cursor: hand;");
        minimizeBtn.setOnMouseEntered(e -> minimizeBtn.setStyle("-fx-background-color: rgba(255,255,255,0.1); -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;"));
        minimizeBtn.setOnMouseExited(e -> minimizeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #a2a2a2; -fx-font-weight: bold; -fx-cursor: hand;"));
        minimizeBtn.setOnAction(e -> stage.setIconified(true));
        
        Button closeBtn = new Button("X");
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #a2a2a2; -fx-font-weight: bold; -fx-cursor: hand;");
        closeBtn.setOnMouseEntered(e -> closeBtn.setStyle("-fx-background-color: #e94560; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;"));
        closeBtn.setOnMouseExited(e -> closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #a2a2a2; -fx-font-weight: bold; -fx-cursor: hand;"));
        // Ends the whole JVM, not just this stage, so background threads started here stop with
        // it.
        closeBtn.setOnAction(e -> System.exit(0));
        
        titleBar.getChildren().addAll(leftBox, minimizeBtn, closeBtn);
        
        // The press and drag handlers keep the pressed point under the cursor. A press at scene
        // (100, 10) followed by a drag to screen (600, 300) puts the stage at (500, 290).
        titleBar.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        titleBar.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
        });

        VBox windowContainer = new VBox(titleBar, rootPane);
        // rootPane takes all the height that the title bar and banner leave.
        VBox.setVgrow(rootPane, Priority.ALWAYS);
        windowContainer.setStyle("-fx-border-color: #1a1a2e; -fx-border-width: 1;");
        Scene scene = new Scene(windowContainer);
        
        URL cssUrl = getClass().getResource("/style.css");
        // When the stylesheet resource is missing it is skipped, and the window keeps only its
        // inline and default styles.
        if (cssUrl != null) scene.getStylesheets().add(cssUrl.toExternalForm());
        stage.setScene(scene);

        // Update Banner
        HBox updateBanner = new HBox(10);
        updateBanner.setAlignment(Pos.CENTER);
        updateBanner.setStyle("-fx-background-color: #e94560; -fx-padding: 8;");
        updateBanner.setVisible(false);
        // Unmanaged as well as invisible, so the hidden banner takes no space in the layout.
        updateBanner.setManaged(false);
        
        updateLabel = new Label();
        updateLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");
        updateBtn = new Button(LauncherStrings.get("download_update"));
        updateBtn.setStyle("-fx-background-color: white; -fx-text-fill: #e94560; -fx-font-weight: bold; -fx-cursor: hand; -fx-background-radius: 4; -fx-padding: 4 12 4 12;");
        updateBtn.setOnMouseEntered(e -> updateBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: #e94560; -fx-font-weight: bold; -fx-cursor: hand; -fx-background-radius: 4; -fx-padding: 4 12 4 12;"));
        updateBtn.setOnMouseExited(e -> updateBtn.setStyle("-fx-background-color: white; -fx-text-fill: #e94560; -fx-font-weight: bold; -fx-cursor: hand; -fx-background-radius: 4; -fx-padding: 4 12 4 12;"));
        updateBtn.setOnAction(e -> {
            try {
                // If the desktop cannot open a browser, the exception is only printed and the
                // banner stays as it is.
                Desktop.getDesktop().browse(new URI("https://launcher-updates.example"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        updateBanner.getChildren().addAll(updateLabel, updateBtn);
        // Index 1 places the banner between the title bar and rootPane.
        windowContainer.getChildren().add(1, updateBanner);

        // The version is cached so applyLanguage can rebuild the banner text in a new language;
        // this callback is the only place that makes the banner visible.
        UpdateChecker.checkForUpdates(newVersion -> {
            cachedUpdateVersion = newVersion;
            updateLabel.setText(LauncherStrings.get("update_available", newVersion));
            updateBanner.setVisible(true);
            updateBanner.setManaged(true);
        });
    }

    /**
     * Last version reported by UpdateChecker, or null while none has been reported.
     */
    private String cachedUpdateVersion = null;
    private VBox accountDropdown;
    /**
     * Auto-hide closes the menu when the user clicks outside it.
     */
    private Popup dropdownPopup;
    private HBox accountButton;
    private ImageView skinView;
    private Label accountNameLabel;

    /**
     * Builds the centered panel and the two corner overlays and adds them to rootPane, which must
     * already exist.
     */
    private void buildMainLayout() {
        mainLayout = new VBox(10);
        mainLayout.setAlignment(Pos.CENTER);
        mainLayout.setPadding(new Insets(10, 40, 40, 40));
        
        ImageView logoView = new ImageView();
        try {
            logoView.setImage(new Image(getClass().getResourceAsStream("/logo_white.png")));
            logoView.setFitWidth(310);
            logoView.setPreserveRatio(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        statusLabel = new Label("");
        statusLabel.getStyleClass().add("status-text");
        
        progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(500);
        progressBar.setPrefHeight(10);
        progressBar.setVisible(false);

        // The main button starts as login; switchAccount and tryAutoLogin later swap its text,
        // style and action.
        playButton = new Button(LauncherStrings.get("login_microsoft"));
        playButton.setPrefWidth(350);
        playButton.setPrefHeight(60);
        playButton.getStyleClass().add("btn-primary");
        playButton.setOnAction(e -> handleLogin());
        
        playBetaButton = new Button(LauncherStrings.get("playbeta"));
        playBetaButton.setPrefWidth(350);
        playBetaButton.setPrefHeight(40);
        playBetaButton.setStyle("-fx-background-color: #f39c12; -fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold; -fx-background-radius: 20; -fx-cursor: hand;");
        playBetaButton.setOnMouseEntered(e -> playBetaButton.setStyle("-fx-background-color: #e67e22; -fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold; -fx-background-radius: 20; -fx-cursor: hand;"));
        playBetaButton.setOnMouseExited(e -> playBetaButton.setStyle("-fx-background-color: #f39c12; -fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold; -fx-background-radius: 20; -fx-cursor: hand;"));
        playBetaButton.setVisible(false);
        // Hidden and unmanaged until updateBetaButtonVisibility decides it should show.
        playBetaButton.setManaged(false);
        playBetaButton.setOnAction(e -> handlePlayBeta());

        mainLayout.getChildren().addAll(logoView, statusLabel, progressBar, playButton, playBetaButton);
        rootPane.getChildren().add(mainLayout);

        // Account Overlay (Top-Left)
        skinView = new ImageView();
        skinView.setFitWidth(32);
        skinView.setFitHeight(32);
        
        // Starts in the logged-out text; switchAccount writes the account name here.
        accountNameLabel = new Label(LauncherStrings.get("not_logged_in"));
        accountNameLabel.getStyleClass().add("account-name");
        
        Label arrowLabel = new Label("▼");
        arrowLabel.setStyle("-fx-text-fill: #a2a2a2; -fx-font-size: 10px;");
        
        accountButton = new HBox(10, skinView, accountNameLabel, arrowLabel);
        accountButton.setAlignment(Pos.CENTER_LEFT);
        accountButton.getStyleClass().add("account-button");
        accountButton.setMaxWidth(Region.USE_PREF_SIZE);

        accountDropdown = new VBox(5);
        accountDropdown.getStyleClass().add("account-dropdown");
        accountDropdown.setMaxWidth(200);
        
        dropdownPopup = new Popup();
        dropdownPopup.setAutoHide(true);
        dropdownPopup.getContent().add(accountDropdown);

        // Each opening rebuilds the menu from the saved accounts, so it reflects logins and token
        // saves made since the last opening.
        accountButton.setOnMouseClicked(e -> {
            if (dropdownPopup.isShowing()) {
                dropdownPopup.hide();
            } else {
                refreshAccountDropdown();
                // Screen point at the button's bottom-left corner. localToScreen gives null when
                // the button is not in a showing window, and then the menu is not opened.
                javafx.geometry.Point2D p = accountButton.localToScreen(0, accountButton.getHeight());
                if (p != null) {
                    dropdownPopup.show(stage, p.getX(), p.getY() + 5);
                }
            }
        });

        VBox topOverlay = new VBox(5, accountButton);
        topOverlay.setAlignment(Pos.TOP_LEFT);
        topOverlay.setPadding(new Insets(15));
        // With picking off for its empty area, clicks outside the account button pass through to
        // the layers below.
        topOverlay.setPickOnBounds(false);

        // Settings Overlay (Top-Right)
        settingsButton = new Button("⚙");
        settingsButton.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-background-radius: 50; -fx-text-fill: #a2a2a2; -fx-font-size: 28px; -fx-cursor: hand; -fx-padding: 2 12 5 12;");
        settingsButton.setOnMouseEntered(e -> settingsButton.setStyle("-fx-background-color: rgba(255,255,255,0.15); -fx-background-radius: 50; -fx-text-fill: white; -fx-font-size: 28px; -fx-cursor: hand; -fx-padding: 2 12 5 12;"));
        settingsButton.setOnMouseExited(e -> settingsButton.setStyle("-fx-background-color: rgba(255,255,255,0.05); -fx-background-radius: 50; -fx-text-fill: #a2a2a2; -fx-font-size: 28px; -fx-cursor: hand; -fx-padding: 2 12 5 12;"));
        settingsButton.setOnAction(e -> showSettings());
        
        HBox settingsOverlay = new HBox(settingsButton);
        settingsOverlay.setAlignment(Pos.TOP_RIGHT);
        settingsOverlay.setPadding(new Insets(15));
        settingsOverlay.setPickOnBounds(false);

        // Added after mainLayout, so the overlays sit above it in the stack.
        rootPane.getChildren().addAll(topOverlay, settingsOverlay);
    }

    /**
     * Creates a fresh settings panel on each call and stores it in settingsLayout without adding
     * it to rootPane; showSettings and applyLanguage attach it. Every label is fetched from
     * LauncherStrings at build time, which is why a language change rebuilds the whole panel.
     */
    private void buildSettingsLayout() {
        settingsLayout = new VBox(15);
        settingsLayout.setAlignment(Pos.CENTER_LEFT);
        settingsLayout.setMaxWidth(500);
        settingsLayout.setMaxHeight(450);
        settingsLayout.getStyleClass().add("settings-panel");
        settingsLayout.setVisible(false);

        Label title = new Label(LauncherStrings.get("settings_title"));
        title.setStyle("-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: white; -fx-padding: 0 0 10 0;");
        
        Label langLabel = new Label(LauncherStrings.get("language"));
        langLabel.getStyleClass().add("settings-label");
        
        ComboBox<String> languageBox = new ComboBox<>();
        // The stored language is the display name itself; a null stored value shows as English.
        languageBox.getItems().addAll("English", "French");
        languageBox.getStyleClass().add("combo-box");
        languageBox.setValue(LauncherConfig.language != null ? LauncherConfig.language : "English");
        
        HBox langBox = new HBox(10, languageBox);
        HBox.setHgrow(languageBox, Priority.ALWAYS);
        languageBox.setMaxWidth(Double.MAX_VALUE);

        Label javaLabel = new Label(LauncherStrings.get("java_path"));
        javaLabel.getStyleClass().add("settings-label");
        
        ComboBox<String> javaCombo = new ComboBox<>();
        javaCombo.setEditable(true);
        javaCombo.getStyleClass().add("combo-box");
        javaCombo.getItems().addAll(LauncherStrings.get("java_default"), LauncherStrings.get("java_browse"));
        
        // A null or blank stored path shows the default entry instead.
        if (LauncherConfig.javaPath != null && !LauncherConfig.javaPath.trim().isEmpty()) {
            javaCombo.setValue(LauncherConfig.javaPath);
        } else {
            javaCombo.setValue(LauncherStrings.get("java_default"));
        }
        
        javaCombo.setOnAction(e -> {
            // Picking the browse entry opens a file chooser limited to .exe files. A chosen file
            // replaces the entry with its absolute path, and cancelling falls back to the default
            // entry.
            if (LauncherStrings.get("java_browse").equals(javaCombo.getValue())) {
                FileChooser chooser = new FileChooser();
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(LauncherStrings.get("java_filter"), "*.exe"));
                File file = chooser.showOpenDialog(stage);
                if (file != null) {
                    javaCombo.setValue(file.getAbsolutePath());
                } else {
                    javaCombo.setValue(LauncherStrings.get("java_default"));
                }
            }
        });
        HBox javaBox = new HBox(10, javaCombo);
        HBox.setHgrow(javaCombo, Priority.ALWAYS);
        javaCombo.setMaxWidth(Double.MAX_VALUE);

        // Get true max system RAM in MB
        long totalMemory = ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
        // Integer division by 1 MiB; for example, 17,045,651,456 bytes gives 16,256 MB.
        int tempMaxSystemRam = (int) (totalMemory / (1024 * 1024));
        // Round down to nearest 1024
        tempMaxSystemRam = (tempMaxSystemRam / 1024) * 1024;
        // Continuing the example, 16,256 rounds down to 15,360. A machine that reports under 2 GB
        // still gets a 2048 ceiling.
        if (tempMaxSystemRam < 2048) tempMaxSystemRam = 2048; // Safety fallback minimum 2GB
        // A final copy, so the listeners below can capture it.
        final int maxSystemRam = tempMaxSystemRam;

        Label ramLabel = new Label(LauncherStrings.get("ram_label"));
        ramLabel.getStyleClass().add("settings-label");
        
        // The stored value is clamped into the slider's range of 1024 to maxSystemRam for display
        // only; LauncherConfig.maxRam itself is not changed here.
        int currentRam = LauncherConfig.maxRam;
        if (currentRam > maxSystemRam) currentRam = maxSystemRam;
        if (currentRam < 1024) currentRam = 1024;
        
        // The slider runs from 1 GB up to the rounded system RAM.
        Slider ramSlider = new Slider(1024, maxSystemRam, currentRam);
        ramSlider.setShowTickMarks(true);
        ramSlider.setShowTickLabels(true);
        // Tick spacing: 4096MB above 8GB, 2048MB otherwise
        ramSlider.setMajorTickUnit(maxSystemRam > 8192 ? 4096 : 2048);
        ramSlider.setBlockIncrement(1024);
        ramSlider.setSnapToTicks(true);
        
        TextField ramField = new TextField(String.valueOf(currentRam));
        ramField.getStyleClass().add("text-input");
        ramField.setPrefWidth(80);
        
        // The two listeners sync the slider and the field in opposite directions, each only in one
        // focus state. Neither change triggers the other in a loop, and the slider never
        // overwrites text the user is typing.
        ramSlider.valueProperty().addListener((obs, oldV, newV) -> {
            if (!ramField.isFocused()) {
                ramField.setText(String.valueOf(newV.intValue()));
            }
        });
        
        // Typed text moves the slider only when it parses and lies between 512 and twice
        // maxSystemRam; partial input such as 40, on the way to 4096, is ignored.
        ramField.textProperty().addListener((obs, oldV, newV) -> {
            if (ramField.isFocused()) {
                try {
                    int val = Integer.parseInt(newV);
                    if (val >= 512 && val <= maxSystemRam * 2) {
                        ramSlider.setValue(val);
                    }
                } catch (NumberFormatException ignored) {}
            }
        });
        
        Label mbLabel = new Label("MB");
        mbLabel.setStyle("-fx-text-fill: #e94560; -fx-font-weight: bold;");
        
        HBox ramBox = new HBox(10, ramSlider, ramField, mbLabel);
        ramBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(ramSlider, Priority.ALWAYS);

        Label jvmLabel = new Label(LauncherStrings.get("jvm_args"));
        jvmLabel.getStyleClass().add("settings-label");
        TextField jvmField = new TextField(LauncherConfig.jvmArgs);
        
        CheckBox betaCheckbox = new CheckBox(LauncherStrings.get("enable_beta_mode"));
        betaCheckbox.setSelected(LauncherConfig.betaMode);
        betaCheckbox.setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
        
        Button saveBtn = new Button(LauncherStrings.get("save"));
        saveBtn.getStyleClass().add("btn-primary-settings");
        saveBtn.setPrefWidth(120);
        // Writes every control back to LauncherConfig and saves it, then rebuilds the
        // language-dependent text and the beta button before hiding the panel.
        saveBtn.setOnAction(e -> {
            String jp = javaCombo.getValue();
            // The default and browse entries both map to an empty path, which the settings panel
            // later reads back as no custom path.
            LauncherConfig.javaPath = (jp != null && !jp.equals(LauncherStrings.get("java_default")) && !jp.equals(LauncherStrings.get("java_browse"))) ? jp : "";
            try {
                // The typed number is stored as typed; only text that does not parse falls back to
                // the slider position.
                LauncherConfig.maxRam = Integer.parseInt(ramField.getText());
            } catch (NumberFormatException ex) {
                LauncherConfig.maxRam = (int)ramSlider.getValue();
            }
            LauncherConfig.jvmArgs = jvmField.getText();
            LauncherConfig.language = languageBox.getValue();
            LauncherConfig.betaMode = betaCheckbox.isSelected();
            LauncherConfig.save();
            // The panel is visible at this point, so applyLanguage re-adds the rebuilt panel as
            // visible, and hideSettings then hides that new panel.
            applyLanguage();
            updateBetaButtonVisibility();
            hideSettings();
        });

        Button cancelBtn = new Button(LauncherStrings.get("cancel"));
        cancelBtn.getStyleClass().add("btn-secondary-settings");
        cancelBtn.setPrefWidth(120);
        // Restores every control from LauncherConfig so the next opening shows the saved values,
        // then hides the panel without saving.
        cancelBtn.setOnAction(e -> {
            if (LauncherConfig.javaPath != null && !LauncherConfig.javaPath.isEmpty()) {
                javaCombo.setValue(LauncherConfig.javaPath);
            } else {
                javaCombo.setValue(LauncherStrings.get("java_default"));
            }
            ramSlider.setValue(LauncherConfig.maxRam);
            ramField.setText(String.valueOf(LauncherConfig.maxRam));
            jvmField.setText(LauncherConfig.jvmArgs);
            languageBox.setValue(LauncherConfig.language != null ? LauncherConfig.language : "English");
            betaCheckbox.setSelected(LauncherConfig.betaMode);
            hideSettings();
        });

        HBox actionBox = new HBox(15, cancelBtn, saveBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);
        actionBox.setPadding(new Insets(20, 0, 0, 0));

        settingsLayout.getChildren().addAll(
            title, langLabel, langBox, javaLabel, javaBox, 
            ramLabel, ramBox, jvmLabel, jvmField, betaCheckbox, actionBox
        );
    }

    /**
     * Attaches the panel on first use or after a rebuild, then dims and disables the main layout
     * beneath it.
     */
    private void showSettings() {
        if (!rootPane.getChildren().contains(settingsLayout)) {
            rootPane.getChildren().add(settingsLayout);
        }
        mainLayout.setOpacity(0.3);
        mainLayout.setDisable(true);
        settingsLayout.setVisible(true);
    }

    /**
     * Leaves the panel in rootPane, only invisible, and showSettings checks for it so it is not
     * added twice.
     */
    private void hideSettings() {
        settingsLayout.setVisible(false);
        mainLayout.setOpacity(1.0);
        mainLayout.setDisable(false);
    }

    /**
     * Rebuilds the settings panel, keeping its visibility, and resets the texts outside it that
     * came from LauncherStrings. The account label is reset only when logged out, because
     * otherwise it holds an account name.
     */
    private void applyLanguage() {
        boolean wasVisible = settingsLayout.isVisible();
        // Removed before the rebuild, because buildSettingsLayout replaces the field and the old
        // node would otherwise stay in the stack.
        rootPane.getChildren().remove(settingsLayout);
        buildSettingsLayout();
        if (wasVisible) {
            rootPane.getChildren().add(settingsLayout);
            settingsLayout.setVisible(true);
        }

        if (isReadyToPlay) {
            playButton.setText(LauncherStrings.get("play"));
        } else {
            playButton.setText(LauncherStrings.get("login_microsoft"));
        }
        
        if (!isLoggedIn) {
            accountNameLabel.setText(LauncherStrings.get("not_logged_in"));
        }

        playBetaButton.setText(LauncherStrings.get("playbeta"));
        // The update text is redone only when a version has been cached; otherwise the label stays
        // empty.
        if (updateBtn != null) updateBtn.setText(LauncherStrings.get("download_update"));
        if (updateLabel != null && cachedUpdateVersion != null) {
            updateLabel.setText(LauncherStrings.get("update_available", cachedUpdateVersion));
        }
    }

    /**
     * Auto-login runs after the stage is showing, so its status text and disabled button are
     * visible while it works.
     */
    public void show() {
        stage.show();
        tryAutoLogin();
    }

    /**
     * Chooses one of three starts. An active saved account goes to switchAccount. Otherwise an old
     * auth.properties with a refresh token is migrated on a background thread. Otherwise the
     * window is put in the logged-out state.
     */
    private void tryAutoLogin() {
        // Simple multi-account initialization on launch
        AccountManager.Account active = AccountManager.getActiveAccount();
        if (active != null) {
            switchAccount(active);
        } else {
            // Check for old auth.properties for migration
            File oldFile = new File(OSUtils.getWorkDir("microclient"), "auth.properties");
            if (oldFile.exists()) {
                try {
                    Properties props = new Properties();
                    // A failure while reading the old file is ignored, and the code falls through
                    // to the logged-out state.
                    try (InputStream in = new FileInputStream(oldFile)) { props.load(in); }
                    String token = props.getProperty("refreshToken");
                    if (token != null && !token.isEmpty()) {
                        // We need to do one-time network call to get UUID/Name
                        playButton.setDisable(true);
                        statusLabel.setText(LauncherStrings.get("migrating"));
                        new Thread(() -> {
                            try {
                                MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
                                CompletableFuture<MicrosoftAuthResult> future = CompletableFuture.supplyAsync(() -> {
                                    try {
                                        return authenticator.loginWithRefreshToken(token);
                                    } catch (Exception ex) {
                                        throw new java.util.concurrent.CompletionException(ex);
                                    }
                                });
                                // Waits at most 7 seconds; a timeout or a login error lands in the
                                // catch, which shows the migration failure.
                                MicrosoftAuthResult result = future.get(7, java.util.concurrent.TimeUnit.SECONDS);
                                
                                String uuid = result.getProfile().getId();
                                String name = result.getProfile().getName();
                                String newToken = result.getRefreshToken();
                                
                                // Save as new multi-account
                                List<AccountManager.Account> accounts = AccountManager.getAccounts();
                                // The new account is appended to the saved list and made active by
                                // its uuid.
                                accounts.add(new AccountManager.Account(uuid, name, newToken));
                                // The old file is deleted only when the save reports success, so a
                                // failed save leaves it for the next launch.
                                if (AccountManager.saveAccounts(accounts, uuid)) oldFile.delete();
                                
                                javafx.application.Platform.runLater(() -> {
                                    // switchAccount refreshes the new token once more, this time
                                    // as the shown account.
                                    switchAccount(new AccountManager.Account(uuid, name, newToken));
                                });
                            } catch (Exception e) {
                                javafx.application.Platform.runLater(() -> {
                                    statusLabel.setText(LauncherStrings.get("migration_failed"));
                                    playButton.setDisable(false);
                                });
                            }
                        }).start();
                        // Returning here skips the logged-out reset below while migration runs.
                        return;
                    }
                } catch (Exception ignored) {}
            }
            
            // No accounts
            isLoggedIn = false;
            isReadyToPlay = false;
            accountNameLabel.setText(LauncherStrings.get("not_logged_in"));
            skinView.setImage(null);
            playButton.setText(LauncherStrings.get("login_microsoft"));
            playButton.setOnAction(e -> handleLogin());
        }
    }

    /**
     * Rebuilds the menu from AccountManager: one row per saved account, then an add-account
     * button.
     */
    private void refreshAccountDropdown() {
        accountDropdown.getChildren().clear();
        List<AccountManager.Account> accounts = AccountManager.getAccounts();
        
        for (AccountManager.Account acc : accounts) {
            HBox item = new HBox(10);
            item.setAlignment(Pos.CENTER_LEFT);
            item.getStyleClass().add("account-item");
            
            // The true flag loads the head image in the background, so the menu opens without
            // waiting for the network.
            ImageView head = new ImageView(new Image("https://minotar.net/helm/" + acc.name + "/32.png", true));
            head.setFitWidth(24); head.setFitHeight(24);
            
            Label name = new Label(acc.name);
            name.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");
            
            item.getChildren().addAll(head, name);
            item.setOnMouseClicked(e -> {
                dropdownPopup.hide();
                // Clicking the account that is already active only closes the menu. Any other
                // account is saved as active, using the list loaded for this menu, before the
                // switch.
                if (!acc.uuid.equals(AccountManager.getActiveUuid())) {
                    AccountManager.saveAccounts(accounts, acc.uuid);
                    switchAccount(acc);
                }
            });
            accountDropdown.getChildren().add(item);
        }
        
        Button addBtn = new Button(LauncherStrings.get("add_account"));
        addBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #e94560; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 8;");
        addBtn.setOnAction(e -> {
            dropdownPopup.hide();
            // Adding an account goes through the same login flow as the main button.
            handleLogin();
        });
        accountDropdown.getChildren().add(addBtn);
    }

    /**
     * Shows acc at once, then refreshes its session on a background thread with a 7-second limit.
     * The result is posted back to the JavaFX thread and ignored unless acc is still shownAccount,
     * so a slow refresh for an earlier choice cannot overwrite a later one.
     */
    private void switchAccount(AccountManager.Account acc) {
        this.isLoggedIn = true;
        this.shownAccount = acc;
        // The previous account's session must not reach Play Beta while this one refreshes.
        this.authResult = null;
        // With authResult null, the beta button stays hidden until this refresh succeeds.
        updateBetaButtonVisibility();
        accountNameLabel.setText(acc.name);
        skinView.setImage(new Image("https://minotar.net/helm/" + acc.name + "/32.png", true));
        
        // Stays disabled until the refresh ends in one of the three outcomes below.
        playButton.setDisable(true);
        statusLabel.setText(LauncherStrings.get("authenticating", acc.name));
        
        new Thread(() -> {
            try {
                MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
                CompletableFuture<MicrosoftAuthResult> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        return authenticator.loginWithRefreshToken(acc.token);
                    } catch (Exception ex) {
                        throw new java.util.concurrent.CompletionException(ex);
                    }
                });
                // A timeout throws TimeoutException from get, and the failure branch counts that
                // as a network error.
                MicrosoftAuthResult result = future.get(7, java.util.concurrent.TimeUnit.SECONDS);
                
                // Update token if it changed. The active account stays the one chosen last.
                List<AccountManager.Account> accounts = AccountManager.getAccounts();
                for (AccountManager.Account a : accounts) {
                    if (a.uuid.equals(acc.uuid)) {
                        a.token = result.getRefreshToken();
                        break;
                    }
                }
                // Saved with the current active uuid rather than acc's, so a switch made while
                // this refresh ran is not undone.
                AccountManager.saveAccounts(accounts, AccountManager.getActiveUuid());
                
                javafx.application.Platform.runLater(() -> {
                    // Identity check: acc must be the very object that switchAccount last stored.
                    // handleLogin and migration pass new objects, each of which becomes
                    // shownAccount in turn.
                    if (acc != shownAccount) return;
                    this.authResult = result;
                    isReadyToPlay = true;
                    playButton.setText(LauncherStrings.get("play"));
                    // The CSS class is removed because the inline green style replaces it; the
                    // login branch below adds it back.
                    playButton.getStyleClass().remove("btn-primary");
                    playButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-size: 24px; -fx-font-weight: bold; -fx-background-radius: 30; -fx-cursor: hand;");
                    playButton.setDisable(false);
                    playButton.setOnAction(e -> handlePlay());
                    statusLabel.setText("");
                    updateBetaButtonVisibility();
                });
            } catch (Exception e) {
                javafx.application.Platform.runLater(() -> {
                    if (acc != shownAccount) return;
                    Throwable root = e;
                    // Walks to the innermost cause and stops at a throwable with no cause or whose
                    // cause is itself, so wrapping exceptions do not hide the real error.
                    while (root.getCause() != null && root != root.getCause()) {
                        root = root.getCause();
                    }
                    // For example, an UnknownHostException inside any number of wrappers selects
                    // offline play; any other root, such as a rejected token, asks for a fresh
                    // login.
                    boolean isNetworkError = root instanceof java.net.UnknownHostException || 
                                           root instanceof java.net.SocketTimeoutException ||
                                           root instanceof java.util.concurrent.TimeoutException ||
                                           root instanceof java.net.ConnectException;

                    if (isNetworkError) {
                        // Offline still counts as ready, but authResult stays null, which keeps
                        // the beta button hidden.
                        isReadyToPlay = true;
                        statusLabel.setText(LauncherStrings.get("offline_mode"));
                        playButton.setText(LauncherStrings.get("play_offline"));
                        playButton.setStyle("-fx-background-color: #f39c12; -fx-text-fill: white; -fx-font-size: 24px; -fx-font-weight: bold; -fx-background-radius: 30; -fx-cursor: hand;");
                        playButton.setOnAction(ev -> handlePlayOffline(acc));
                        playButton.setDisable(false);
                    } else {
                        // The account stays shown and logged in while the button asks for a new
                        // login.
                        isReadyToPlay = false;
                        statusLabel.setText(LauncherStrings.get("session_expired", acc.name));
                        playButton.setText(LauncherStrings.get("login_microsoft"));
                        playButton.setStyle("");
                        playButton.getStyleClass().add("btn-primary");
                        playButton.setOnAction(ev -> handleLogin());
                        playButton.setDisable(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the login window. On a result with a refresh token, it replaces any saved account with
     * the same uuid, makes that account active and switches to it. A failed login shows the error
     * and re-enables the main button.
     */
    private void handleLogin() {
        playButton.setDisable(true);
        statusLabel.setText(LauncherStrings.get("opening_login"));
        
        MicrosoftLoginWindow loginWindow = new MicrosoftLoginWindow();
        loginWindow.showLoginWindow().thenAccept(result -> {
            try {
                if (result.getRefreshToken() != null) {
                    String uuid = result.getProfile().getId();
                    String name = result.getProfile().getName();
                    String token = result.getRefreshToken();
                    
                    List<AccountManager.Account> accounts = AccountManager.getAccounts();
                    // Remove if exists to update token
                    accounts.removeIf(a -> a.uuid.equals(uuid));
                    accounts.add(new AccountManager.Account(uuid, name, token));
                    AccountManager.saveAccounts(accounts, uuid);
                    
                    // UI changes are posted through Platform.runLater so they run on the JavaFX
                    // thread.
                    javafx.application.Platform.runLater(() -> {
                        switchAccount(new AccountManager.Account(uuid, name, token));
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).exceptionally(ex -> {
            // Reached when the login future itself fails; errors inside the accept block are
            // printed by its own catch and do not get here.
            javafx.application.Platform.runLater(() -> {
                statusLabel.setText(LauncherStrings.get("login_failed", ex.getMessage()));
                playButton.setDisable(false);
            });
            return null;
        });
    }

    /**
     * Launches with the stored account data and no fresh session. The controls are re-enabled only
     * when the launch throws; on success they stay disabled.
     */
    private void handlePlayOffline(AccountManager.Account acc) {
        playButton.setDisable(true);
        settingsButton.setDisable(true);
        statusLabel.setText(LauncherStrings.get("preparing_engine"));
        progressBar.setVisible(true);
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        
        new Thread(() -> {
            try {
                LauncherEngine engine = new LauncherEngine();
                // Creating a dummy MicrosoftAuthResult for offline launch
                MicrosoftAuthResult offlineResult = new MicrosoftAuthResult(
                    new fr.litarvan.openauth.microsoft.model.response.MinecraftProfile(
                        acc.uuid, acc.name, null
                    ), 
                    "OFFLINE", 
                    acc.token
                );
                // false selects the normal launch, unlike handlePlayBeta's true; progress comes
                // back through updateProgress.
                engine.updateAndLaunch(offlineResult, false, this::updateProgress);
            } catch (Exception e) {
                e.printStackTrace();
                javafx.application.Platform.runLater(() -> {
                    statusLabel.setText(LauncherStrings.get("launch_failed", e.getMessage()));
                    playButton.setDisable(false);
                    settingsButton.setDisable(false);
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }

    /**
     * Launches with the session from the last successful refresh, on a background thread so the
     * window stays responsive while the engine works.
     */
    private void handlePlay() {
        playButton.setDisable(true);
        settingsButton.setDisable(true);
        statusLabel.setText(LauncherStrings.get("preparing_engine"));
        progressBar.setVisible(true);
        // The bar stays indeterminate until the engine reports real progress.
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        new Thread(() -> {
            try {
                LauncherEngine engine = new LauncherEngine();
                engine.updateAndLaunch(authResult, false, this::updateProgress);
            } catch (Exception e) {
                e.printStackTrace();
                javafx.application.Platform.runLater(() -> {
                    statusLabel.setText(LauncherStrings.get("launch_failed", e.getMessage()));
                    playButton.setDisable(false);
                    settingsButton.setDisable(false);
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }

    /**
     * Works like handlePlay but passes true to the engine, and also locks the beta button and
     * restores it on failure.
     */
    private void handlePlayBeta() {
        playButton.setDisable(true);
        playBetaButton.setDisable(true);
        settingsButton.setDisable(true);
        statusLabel.setText(LauncherStrings.get("preparing_engine"));
        progressBar.setVisible(true);
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        new Thread(() -> {
            try {
                LauncherEngine engine = new LauncherEngine();
                engine.updateAndLaunch(authResult, true, this::updateProgress);
            } catch (Exception e) {
                e.printStackTrace();
                javafx.application.Platform.runLater(() -> {
                    statusLabel.setText(LauncherStrings.get("launch_failed", e.getMessage()));
                    playButton.setDisable(false);
                    playBetaButton.setDisable(false);
                    settingsButton.setDisable(false);
                    progressBar.setVisible(false);
                });
            }
        }).start();
    }

    private void updateBetaButtonVisibility() {
        // The beta button appears only when beta mode is enabled and an account is ready to play
        // with the session of its own refresh. Offline mode has no session to launch it with.
        boolean show = LauncherConfig.betaMode && isReadyToPlay && authResult != null;
        // Visibility and managed state change together, so a hidden button leaves no gap in the
        // layout.
        playBetaButton.setVisible(show);
        playBetaButton.setManaged(show);
    }

    /**
     * Callback that LauncherEngine calls from the launch thread; the UI change is posted to the
     * JavaFX thread. A negative progress updates only the text, so (status, -1) leaves the bar in
     * its indeterminate state.
     */
    private void updateProgress(String status, double progress) {
        javafx.application.Platform.runLater(() -> {
            statusLabel.setText(status);
            if (progress >= 0) {
                progressBar.setProgress(progress);
            }
        });
    }
}
