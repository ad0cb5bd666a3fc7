package kd.tmc.fbd.formplugin.pandamenu;
import org.junit.jupiter.api.Test;
import kd.bos.bill.OperationStatus;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.tmc.fbd.Seed;
class TmpT5ProbeTest {
    @Test
    void probe() {
        Seed.reset();
        FormView v = Host.open("fbd_pandamenu");
        Host.addRow(v, "schemeentry");
        Host.setValue(v, "bizbill", Seed.save("bos_entityobject", "number", "perm_grant"), 0);
        v.getModel().setValue("billmatchfield", "org.name", 0);
        Host.operate(v, "save");
        Host.openBill("fbd_pandamenu", v.getModel().getDataEntity().getPkValue(), OperationStatus.EDIT);
    }
}
