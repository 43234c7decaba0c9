/*
 * Supplies names and icons for workspace resources, lineage tree nodes, EMF URIs and model objects
 * shown in cross-reference trees and tables. Icons for projects, folders and three file kinds are
 * loaded once into static fields when the class is initialised. getImage and getText first unwrap
 * a structured selection to its first element, then test its type in a fixed order and fall back
 * to the composed EMF item providers. Lineage nodes with a level code take their icon from the
 * registry service, with a link marker overlaid when the node is a link; nodes without a level
 * code are handled as their file URI. The table column methods ignore the column index, so every
 * column shows the same text and icon.
 */
package com.zenriza.cross.ui.editor;

import com.zenriza.cross.ui.LineageTreeBuilder;
import com.zenriza.ui.custom.out.CustomResourceItemProviderAdapterFactory;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.registry.LevelCodeInfo;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.provider.MdItemProviderAdapterFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class CrossRefLabelProvider extends AdapterFactoryLabelProvider implements ITableColorProvider {

    
    
    
    /**
     * These images are shared by every instance and created once per class load; if loading one
     * fails it stays null, and getImage then returns null for that kind of element.
     */
    private static Image folderImage;
    private static Image projectImage;
    private static Image mappingImage;
    private static Image procImage;
    private static Image mdImage;
    /**
     * Kept as a URL rather than an Image because it is only used as the top layer of a
     * ComposedImage.
     */
    private static URL mdLinkImageURL;
    
    
    static {
        // Each load has its own try block, so one missing plug-in icon does not stop the others
        // from loading.
        try {
            mdLinkImageURL = new URL("platform:plugin/com.zenriza.md.ui.edit/icons/full/custom/16x16/shortcut16x16.png"); //$NON-NLS-1$
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        
        
        try {
            projectImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.ui.ide/icons/full/obj16/prj_obj.png")).createImage(); //$NON-NLS-1$
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            folderImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/org.eclipse.ui.ide/icons/full/obj16/folder.png")).createImage(); //$NON-NLS-1$
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mappingImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.gmf.map.editor/icons/full/obj16/MapModelFile.png")).createImage(); //$NON-NLS-1$
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mdImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.md.ui.editor/icons/full/obj16/MdModelFile.gif")).createImage(); //$NON-NLS-1$
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            procImage = ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.gmf.process.diagram.non_rcp/icons/obj16/ProcDiagramFile.png")).createImage(); //$NON-NLS-1$
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        

    }
    
    public CrossRefLabelProvider() {
        // The superclass needs a factory at construction, so an empty one is passed here and
        // replaced below once the list is built.
        super(new ComposedAdapterFactory());
        List factories = new ArrayList();

        factories.add(new MdItemProviderAdapterFactory());
        factories.add(new CustomResourceItemProviderAdapterFactory());
        // The reflective factory comes last so that it handles any EObject that the two specific
        // factories do not adapt.
        factories.add(new ReflectiveItemProviderAdapterFactory());
        
        setAdapterFactory(new ComposedAdapterFactory(factories));
        
    }
    
    @Override
    public String getColumnText(
            Object object,
            int columnIndex) {
        
        // The column index is ignored, so every column gets the same text from getText.
        return getText(object);
        
    }
    
    @Override
    public Image getColumnImage(
            Object object,
            int columnIndex) {
        return getImage(object);
    }

    // EMF edit UI 2.3 gives no table colours, so every column keeps the viewer's own.
    @Override
    public Color getForeground(
            Object object,
            int columnIndex) {
        return null;
    }

    @Override
    public Color getBackground(
            Object object,
            int columnIndex) {
        return null;
    }

    
    
    
    @Override
    public Image getImage(
            Object object) {
        
        Object o = object;
        // An empty selection is left as it is, matches none of the type tests below, and goes to
        // the superclass.
        if (object instanceof IStructuredSelection) {
            
            if (!((IStructuredSelection) object).isEmpty()) {
                o = ((IStructuredSelection) object).getFirstElement();
            }
            
        }
        
        
        if (o instanceof IProject) {
            return projectImage;
        }
        else if (o instanceof IFolder) {
            return folderImage;
        }
        else if (o instanceof IFile) {
           // A file with none of these three extensions, or with no extension, falls through the
           // later tests and ends at super.getImage with the original argument.
           if ("map".equals(((IFile) o).getFileExtension())) { //$NON-NLS-1$
               return mappingImage;
           }
           if ("proc".equals(((IFile) o).getFileExtension())) { //$NON-NLS-1$
               return procImage;
           }
           if ("md".equals(((IFile) o).getFileExtension())) { //$NON-NLS-1$
               return mdImage;
            }
            
        }
        

        
        if (o instanceof LineageTreeBuilder.Node) {
            
            boolean isMdLink = ((LineageTreeBuilder.Node) o).isMdLink();
            String lvlCode = ((LineageTreeBuilder.Node) o).getLevelCode();
            if (lvlCode != null) {
                // The registry service is looked up again on every call rather than cached.
                IRegistryService registryService = E4InjectorHelper.getService(IRegistryService.class);
                IRegistryService.IRegistry<LevelCodeInfo> reg = registryService.getRegistry(LevelCodeInfo.class);
                if (reg != null) {
                    // first level code entry that defines an image wins
                    for (LevelCodeInfo i : reg.find(new LevelCodeInfo.LevelCodeMatcher(lvlCode))) {
                        URI uri = i.getImageURI();
                        if (uri != null) {
                            // For a link node the level icon is drawn with the link marker on top,
                            // because ComposedImage layers its images in list order.
                            if (isMdLink) {
                                
                                List<Object> images = new ArrayList<>(2);
                                images.add(i.getImageURI());
                                images.add(mdLinkImageURL);
                                
                                ComposedImage ci = new ComposedImage(images);
                       
                                return ExtendedImageRegistry.INSTANCE.getImage(ci);
                            }
                            return ExtendedImageRegistry.INSTANCE.getImage(i.getImageURI());
                        }
                    }
                }
            } else {
                // Without a level code the node is replaced by its file URI, so the URI branch
                // below picks the icon by extension; for example, a node whose file URI ends in
                // x.proc gets procImage. If a level code has no registry entry with an image, o
                // stays the node and the call ends at super.getImage.
                o = ((LineageTreeBuilder.Node) o).getFileURI();
            }
    
         }
        
        
        if (o instanceof URI) {
                if ("map".equals(((URI) o).fileExtension())) { //$NON-NLS-1$
                    return mappingImage;
                }
                if ("proc".equals(((URI) o).fileExtension())) { //$NON-NLS-1$
                    return procImage;
                }
                // URIs with any other extension get no icon instead of the superclass default.
                return null;
            }
        else if (o instanceof EObject) {
            // This passes the unwrapped element, whereas the final fallback passes the original
            // argument, which may still be the selection.
            return super.getImage(o);
        }
        
        
        return super.getImage(object);
    }
    
    

    public String getText(
            Object object) {

        Object o = object;
        if (object instanceof IStructuredSelection) {

            if (!((IStructuredSelection) object).isEmpty()) {
                o = ((IStructuredSelection) object).getFirstElement();
            }

        }

        // IResource covers projects, folders and files, so each of them shows its plain workspace
        // name.
        if (o instanceof IResource) {
            return ((IResource) o).getName();
        }
        else if (o instanceof LineageTreeBuilder.Node) {
            return ((LineageTreeBuilder.Node) o).getLabel();
        }
        else if (o instanceof URI) {
            // trimFragment drops everything after '#', so the label is the decoded last path
            // segment; for example, platform:/resource/p/a%20b.map#//x shows as "a b.map".
            return URI.decode(((URI) o).trimFragment().lastSegment());

        }
        else if (o instanceof EObject) {
            // The item provider text is URI-decoded, so an escape such as %20 in it is shown as a
            // space.
            return URI.decode(super.getText(o));
        }
        return super.getText(object);
    }

}
