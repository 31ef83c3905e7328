/*
 * Declares constant Swing icons grouped by resource directory (cdi, javaee, jsf, web), each loaded
 * through the platform IconManager when its holding class is initialized. Every field calls one of
 * two private load helpers. These pass a classpath resource path, a cache key literal and a flags
 * value to IconManager.loadRasterizedIcon, and resolve resources against this class's own class
 * loader. The four top-level fields give a single path. The nested groups give two paths, a newui
 * one first and an older one second, and their Gutter classes repeat some icons with @14x14 newui
 * files and gutter-directory older files.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static constants and helpers, and callers reach icons through static references such
 * as JavaUltimateIcons.Cdi.Bean. The four top-level fields are initialized with this outer class.
 * Each nested class loads its own icons only when it is first used, following Java's class
 * initialization rules.
 */
public final class JavaUltimateIcons {

  /**
   * The four top-level icons use the single-path helper with newui files and pass flags 2. Unlike
   * the nested groups they name no second resource. The cache key and flags go to IconManager
   * unchanged.
   */
  public static final @NotNull Icon Publisher = load("icons/cdi/newui/publisher.svg", 285406015, 2);
  public static final @NotNull Icon ShowAutowiredCandidates = load("icons/cdi/newui/showAutowiredCandidates.svg", 699316761, 2);
  public static final @NotNull Icon ShowAutowiredDependencies = load("icons/cdi/newui/showAutowiredDependencies.svg", -1576329059, 2);
  public static final @NotNull Icon ShowCacheable = load("icons/cdi/newui/showCacheable.svg", 1359374454, 2);

  /**
   * Forwards one resource path to IconManager.loadRasterizedIcon together with this class's class
   * loader, so the path must name a resource visible to the loader of JavaUltimateIcons. Returns
   * the Icon the manager produces.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, JavaUltimateIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Argument order is swapped on the way through: the first parameter, expUIPath, becomes the
   * manager's second path argument, and the second parameter, path, becomes its first. Every call
   * in the nested groups passes the newui file first, so that file lands in the expUIPath slot and
   * the older file in the path slot. Reordering the arguments at a call site would swap the two
   * resources.
   */
  private static @NotNull Icon load(@NotNull String expUIPath, @NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, JavaUltimateIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * CDI icons, all using the two-path helper. Because this is a static nested class, its fields
   * are not loaded until code first touches Cdi, and Cdi.Gutter's fields wait until Cdi.Gutter
   * itself is first used.
   */
  public static final class Cdi {
    /**
     * Pattern for the entries below: newui/<name>.svg first, cdi/<name>.svg second, flags 0, and a
     * separate cache key literal per field. Adding an icon means placing both files on the
     * classpath under those names.
     */
    public static final @NotNull Icon Bean = load("icons/cdi/newui/bean.svg", "icons/cdi/bean.svg", 685190632, 0);
    public static final @NotNull Icon BeanFactory = load("icons/cdi/newui/beanFactory.svg", "icons/cdi/beanFactory.svg", 1693064552, 0);

    public static final @NotNull Icon BeanInfrastructure =
      load("icons/cdi/newui/beanInfrastructure.svg", "icons/cdi/beanInfrastructure.svg", -32349600, 0);

    public static final @NotNull Icon BeanMethod = load("icons/cdi/newui/beanMethod.svg", "icons/cdi/beanMethod.svg", -1862654709, 0);

    public static final @NotNull Icon BeanProperty =
      load("icons/cdi/newui/beanProperty.svg", "icons/cdi/beanProperty.svg", 1536135275, 0);

    public static final @NotNull Icon Cdi = load("icons/cdi/newui/cdi.svg", "icons/cdi/cdi.svg", -804989606, 0);
    /**
     * CdiToolWindow is the only Cdi entry passing flags 2 rather than 0. The value reaches
     * IconManager as is, so changing it changes how the manager is asked to load this one icon.
     */
    public static final @NotNull Icon CdiToolWindow =
      load("icons/cdi/newui/cdiToolWindow.svg", "icons/cdi/cdiToolWindow.svg", -954401960, 2);

    public static final @NotNull Icon Decorator = load("icons/cdi/newui/decorator.svg", "icons/cdi/decorator.svg", -1780832333, 0);

    public static final @NotNull Icon
      Deployments = load("icons/cdi/newui/deployments.svg", "icons/cdi/deployments.svg", 741656122, 0);

    public static final @NotNull Icon Event = load("icons/cdi/newui/event.svg", "icons/cdi/event.svg", 275553509, 0);

    public static final @NotNull Icon
      Interceptors = load("icons/cdi/newui/interceptors.svg", "icons/cdi/interceptors.svg", -1096289775, 0);

    public static final @NotNull Icon Listener = load("icons/cdi/newui/listener.svg", "icons/cdi/listener.svg", 1613605431, 0);

    public final static class Gutter {
      public static final @NotNull Icon Bean = load("icons/cdi/newui/bean@14x14.svg", "icons/cdi/gutter/bean.svg", 113039427, 0);

      public static final @NotNull Icon BeanFactory =
        load("icons/cdi/newui/beanFactory@14x14.svg", "icons/cdi/gutter/beanFactory.svg", -435578407, 0);

      public static final @NotNull Icon BeanInfrastructure = load("icons/cdi/newui/beanInfrastructure@14x14.svg",
                                                                  "icons/cdi/gutter/beanInfrastructure.svg",
                                                                  -1033168243, 0);

      public static final @NotNull Icon BeanMethod =
        load("icons/cdi/newui/beanMethod@14x14.svg", "icons/cdi/gutter/beanMethod.svg", 46883306, 0);

      public static final @NotNull Icon BeanProperty =
        load("icons/cdi/newui/beanProperty@14x14.svg", "icons/cdi/gutter/beanProperty.svg", -1152978133, 0);

      public static final @NotNull Icon Cdi = load("icons/cdi/newui/cdi@14x14.svg", "icons/cdi/gutter/cdi.svg", 1696814079, 0);

      public static final @NotNull Icon ConfigurationScan =
        load("icons/cdi/newui/configurationScan@14x14.svg", "icons/cdi/gutter/configurationScan.svg", 253830317, 0);

      public static final @NotNull Icon
        Deployments = load("icons/cdi/newui/deployments@14x14.svg", "icons/cdi/gutter/deployments.svg", 1629383041, 0);

      public static final @NotNull Icon Event = load("icons/cdi/newui/event@14x14.svg", "icons/cdi/gutter/event.svg", 310465927, 0);

      public static final @NotNull Icon
        Interceptors = load("icons/cdi/newui/interceptors@14x14.svg", "icons/cdi/gutter/interceptors.svg", -1430553755, 0);

      public static final @NotNull Icon Listener = load("icons/cdi/newui/listener@14x14.svg", "icons/cdi/gutter/listener.svg", -764339201, 0);

      public static final @NotNull Icon
        Publisher = load("icons/cdi/newui/publisher@14x14.svg", "icons/cdi/gutter/publisher.svg", -1650159012, 0);

      public static final @NotNull Icon ScheduledEvent =
        load("icons/cdi/newui/scheduledEvent@14x14.svg", "icons/cdi/gutter/scheduledEvent.svg", 1427914387, 0);

      public static final @NotNull Icon ScheduledEventRun =
        load("icons/cdi/newui/scheduledEventRun@14x14.svg", "icons/cdi/gutter/scheduledEventRun.svg", 127844073, 0);

      public static final @NotNull Icon ShowAutowiredCandidates = load("icons/cdi/newui/showAutowiredCandidates@14x14.svg",
                                                                       "icons/cdi/gutter/showAutowiredCandidates.svg",
                                                                       1291968934, 0);

      public static final @NotNull Icon ShowAutowiredDependencies = load("icons/cdi/newui/showAutowiredDependencies@14x14.svg",
                                                                         "icons/cdi/gutter/showAutowiredDependencies.svg",
                                                                         620952745, 0);

      public static final @NotNull Icon
        ShowCacheable = load("icons/cdi/newui/showCacheable@14x14.svg", "icons/cdi/gutter/showCacheable.svg", -972701250, 0);
    }
  }

  /**
   * Icons whose resources sit under icons/javaee, with Ejb as the exception. They follow the same
   * newui-first, older-second order, and all use flags 0 except BuildOnFrameDeactivation.
   */
  public static final class Javaee {
    public static final @NotNull Icon Application_xml =
      load("icons/javaee/newui/applicationXml.svg", "icons/javaee/application_xml.svg", -102672069, 0);

    /**
     * Alongside Cdi.CdiToolWindow, this is the only other nested-group entry that passes flags 2.
     */
    public static final @NotNull Icon BuildOnFrameDeactivation = load("icons/javaee/newui/buildOnFrameDeactivation.svg",
                                                                     "icons/javaee/buildOnFrameDeactivation.svg",
                                                                     299484465, 2);

    /**
     * The two files are named differently, ejb-jarXml in newui and ejb-jar_xml in the older set.
     * Application_xml and Web_xml follow the same split, so renaming a resource file means
     * updating the matching literal here.
     */
    public static final @NotNull Icon EjbJar_xml = load("icons/javaee/newui/ejb-jarXml.svg", "icons/javaee/ejb-jar_xml.svg", -705232567, 0);

    /**
     * Ejb takes its first path from icons/cdi/newui/bean.svg, the same file Cdi.Bean names first.
     * It pairs that file with javaee/ejb.svg and its own cache key, so it is requested from the
     * manager as a separate icon.
     */
    public static final @NotNull Icon Ejb = load("icons/cdi/newui/bean.svg", "icons/javaee/ejb.svg", -253675356, 0);

    public static final @NotNull Icon EjbBusinessMethod =
      load("icons/javaee/newui/ejbBusinessMethod.svg", "icons/javaee/ejbBusinessMethod.svg", 353310659, 0);

    public static final @NotNull Icon
      EjbClass = load("icons/javaee/newui/ejbClass.svg", "icons/javaee/ejbClass.svg", -79535546, 0);

    public static final @NotNull Icon EjbCmpField = load("icons/javaee/newui/ejbCmpField.svg", "icons/javaee/ejbCmpField.svg", 120131546, 0);

    public static final @NotNull Icon EjbCmrField = load("icons/javaee/newui/ejbCmrField.svg", "icons/javaee/ejbCmrField.svg", 814479840, 0);

    public static final @NotNull Icon
      EjbCreateMethod = load("icons/javaee/newui/ejbCreateMethod.svg", "icons/javaee/ejbCreateMethod.svg", 197907065, 0);

    public static final @NotNull Icon EjbFinderMethod =
      load("icons/javaee/newui/ejbFinderMethod.svg", "icons/javaee/ejbFinderMethod.svg", -1580636612, 0);

    public static final @NotNull Icon
      EjbModule = load("icons/javaee/newui/ejbModule.svg", "icons/javaee/ejbModule.svg", -1344792318, 0);

    public static final @NotNull Icon EjbPrimaryKeyClass =
      load("icons/javaee/newui/ejbPrimaryKeyClass.svg", "icons/javaee/ejbPrimaryKeyClass.svg", 1063864208, 0);

    public static final @NotNull Icon
      EjbReference = load("icons/javaee/newui/ejbReference.svg", "icons/javaee/ejbReference.svg", 757510601, 0);

    public static final @NotNull Icon EmbeddedAttributeOverlay = load("icons/javaee/newui/embeddedAttributeOverlay.svg",
                                                                      "icons/javaee/embeddedAttributeOverlay.svg",
                                                                      -145089274, 0);

    public static final @NotNull Icon
      EntityBean = load("icons/javaee/newui/entityBean.svg", "icons/javaee/entityBean.svg", -1289250545, 0);

    public static final @NotNull Icon
      Hibernate = load("icons/javaee/newui/hibernate.svg", "icons/javaee/hibernate.svg", -711002526, 0);
    public static final @NotNull Icon Home = load("icons/javaee/newui/home.svg", "icons/javaee/home.svg", -1237867469, 0);

    public static final @NotNull Icon InheritedAttributeOverlay = load("icons/javaee/newui/inheritedAttributeOverlay.svg",
                                                                       "icons/javaee/inheritedAttributeOverlay.svg",
                                                                       1347408175, 0);

    public static final @NotNull Icon InterceptorClass =
      load("icons/javaee/newui/interceptorClass.svg", "icons/javaee/interceptorClass.svg", -1770212478, 0);

    public static final @NotNull Icon InterceptorMethod =
      load("icons/javaee/newui/interceptorMethod.svg", "icons/javaee/interceptorMethod.svg", 472887615, 0);

    public static final @NotNull Icon
      JakartaEE = load("icons/javaee/newui/jakartaEE.svg", "icons/javaee/jakartaEE.svg", -1105343998, 0);

    /**
     * The older path spells JavaeeAppModule.svg with a capital J, while the newui and gutter files
     * start lowercase. Jar entry names are matched exactly, so this literal must keep the packaged
     * file's case.
     */
    public static final @NotNull Icon JavaeeAppModule =
      load("icons/javaee/newui/javaeeAppModule.svg", "icons/javaee/JavaeeAppModule.svg", 30944737, 0);

    public static final @NotNull Icon JpaFacet =
      load("icons/javaee/newui/jpaFacet.svg", "icons/javaee/jpaFacet.svg", 1956222941, 0);

    public static final @NotNull Icon
      MessageBean = load("icons/javaee/newui/messageBean.svg", "icons/javaee/messageBean.svg", 1667889195, 0);

    public static final @NotNull Icon PersistenceAttribute =
      load("icons/javaee/newui/persistenceAttribute.svg", "icons/javaee/persistenceAttribute.svg", -1296554731, 0);

    public static final @NotNull Icon PersistenceEmbeddable =
      load("icons/javaee/newui/persistenceEmbeddable.svg", "icons/javaee/persistenceEmbeddable.svg", -847953157, 0);

    public static final @NotNull Icon PersistenceId =
      load("icons/javaee/newui/persistenceId.svg", "icons/javaee/persistenceId.svg", 508933621, 0);

    public static final @NotNull Icon PersistenceIdRelationship = load("icons/javaee/newui/persistenceIdRelationship.svg",
                                                                      "icons/javaee/persistenceIdRelationship.svg",
                                                                      1801740572, 0);

    public static final @NotNull Icon PersistenceMappedSuperclass = load("icons/javaee/newui/persistenceMappedSuperclass.svg",
                                                                         "icons/javaee/persistenceMappedSuperclass.svg",
                                                                         -375854817, 0);

    public static final @NotNull Icon PersistenceRelationship =
      load("icons/javaee/newui/persistenceRelationship.svg", "icons/javaee/persistenceRelationship.svg", 1856687962, 0);

    public static final @NotNull Icon PersistenceUnit =
      load("icons/javaee/newui/persistenceUnit.svg", "icons/javaee/persistenceUnit.svg", -2122190657, 0);

    public static final @NotNull Icon Remote = load("icons/javaee/newui/remote.svg", "icons/javaee/remote.svg", -1443902905, 0);

    public static final @NotNull Icon
      SessionBean = load("icons/javaee/newui/sessionBean.svg", "icons/javaee/sessionBean.svg", -708084268, 0);

    public static final @NotNull Icon Web_xml = load("icons/javaee/newui/webXml.svg", "icons/javaee/web_xml.svg", -806626932, 0);

    public final static class Gutter {
      public static final @NotNull Icon EmbeddedAttributeOverlay = load("icons/javaee/newui/embeddedAttributeOverlay@14x14.svg",
                                                                        "icons/javaee/gutter/embeddedAttributeOverlay.svg",
                                                                        -994392522, 0);

      public static final @NotNull Icon JavaeeAppModule =
        load("icons/javaee/newui/javaeeAppModule@14x14.svg", "icons/javaee/gutter/javaeeAppModule.svg", 1576755578, 0);

      public static final @NotNull Icon JpaFacet =
        load("icons/javaee/newui/jpaFacet@14x14.svg", "icons/javaee/gutter/jpaFacet.svg", 354773524, 0);

      public static final @NotNull Icon PersistenceAttribute = load("icons/javaee/newui/persistenceAttribute@14x14.svg",
                                                                    "icons/javaee/gutter/persistenceAttribute.svg",
                                                                    442366872, 0);

      public static final @NotNull Icon PersistenceEmbeddable = load("icons/javaee/newui/persistenceEmbeddable@14x14.svg",
                                                                    "icons/javaee/gutter/persistenceEmbeddable.svg",
                                                                    965469516, 0);

      /**
       * PersistenceEntity appears only in this gutter set. Javaee declares no non-gutter field of
       * that name.
       */
      public static final @NotNull Icon PersistenceEntity =
        load("icons/javaee/newui/persistenceEntity@14x14.svg", "icons/javaee/gutter/persistenceEntity.svg", -87653660, 0);

      public static final @NotNull Icon
        PersistenceId = load("icons/javaee/newui/persistenceId@14x14.svg", "icons/javaee/gutter/persistenceId.svg", -211866668, 0);

      public static final @NotNull Icon PersistenceIdRelationship =
        load("icons/javaee/newui/persistenceIdRelationship@14x14.svg", "icons/javaee/gutter/persistenceIdRelationship.svg", 1895470673, 0);

      public static final @NotNull Icon PersistenceMappedSuperclass =
        load("icons/javaee/newui/persistenceMappedSuperclass@14x14.svg",
             "icons/javaee/gutter/persistenceMappedSuperclass.svg",
             117775783, 0);

      /**
       * The last Javaee gutter entry keeps the same newui-first, gutter-second argument order as
       * the rest, which the helper depends on to place each file in the right slot.
       */
      public static final @NotNull Icon PersistenceRelationship =
        load("icons/javaee/newui/persistenceRelationship@14x14.svg","icons/javaee/gutter/persistenceRelationship.svg",-128692315, 0);
    }
  }

  /**
   * JSF icons: three two-path entries with flags 0 and no gutter variants.
   */
  public static final class Jsf {
    public static final @NotNull Icon
      Component = load("icons/jsf/newui/component.svg", "icons/jsf/component.svg", -1584930232, 0);

    public static final @NotNull Icon
      Converter = load("icons/jsf/newui/converter.svg", "icons/jsf/converter.svg", -1303598544, 0);

    public static final @NotNull Icon
      Validator = load("icons/jsf/newui/validator.svg", "icons/jsf/validator.svg", 1133800404, 0);
  }

  /**
   * Web icons under icons/web. RequestMapping and WebModule also have gutter forms in Web.Gutter;
   * XmlService does not.
   */
  public static final class Web {
    public static final @NotNull Icon
      RequestMapping = load("icons/web/newui/requestMapping.svg", "icons/web/requestMapping.svg", -695148346, 0);

    public static final @NotNull Icon WebModule = load("icons/web/newui/webModule.svg", "icons/web/webModule.svg", -1314918568, 0);

    public static final @NotNull Icon XmlService = load("icons/web/newui/xmlService.svg", "icons/web/xmlService.svg", 1717792795, 0);

    public final static class Gutter {
      public static final @NotNull Icon RequestMapping =
        load("icons/web/newui/requestMapping@14x14.svg", "icons/web/gutter/requestMapping.svg", 520395386, 0);

      public static final @NotNull Icon
        WebModule = load("icons/web/newui/webModule@14x14.svg", "icons/web/gutter/webModule.svg", 994568564, 0);
    }
  }
}
