// Opens a surety deposit bill through the stand-in host, enters an interest date, a term and an
// amount as a user would, and prints what SuretyBillEdit computed. Run it as the README says.
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

Host.reset();
DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
org.set("number", "O1");
org.set("name", "Org 1");
DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
currency.set("number", "CNY");
currency.set("name", "Yuan");
SaveServiceHelper.save(new DynamicObject[] {org, currency});
RequestContext.get().setOrgId((Long) org.getPkValue());

FormView bill = Host.open("fbd_suretybill");
Host.setValue(bill, "org", org.getPkValue());
Host.setValue(bill, "currency", currency.getPkValue());
Host.setValue(bill, "intdate", "2026-01-15");
Host.setValue(bill, "term", "1y2m15d");
Host.setValue(bill, "amount", "250000.00");

System.out.println("expiry date:    " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getModel().getValue("expiredate")));
System.out.println("surplus amount: " + bill.getModel().getValue("surplusamount"));
System.out.println("tips:           " + bill.getTips());
/exit
