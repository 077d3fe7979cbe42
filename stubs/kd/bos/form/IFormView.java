/*
 * Stand-in for the host platform's form view: the form that shows a bill, with its data model,
 * page cache and show parameter. The host hands it to the module; StandInFormView implements it.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void invokeOperation(String operationKey);
}
